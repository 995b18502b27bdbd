package kacang.services.security;

import kacang.model.DefaultDataObject;

/**
 * A group of users, the principal that holds permissions. Its description and its
 * active flag ("1" or "0") are mapped properties.
 */
public class Group extends DefaultDataObject {
    private String groupName;

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getName() {
        return groupName;
    }

    public boolean isActive() {
        return "1".equals(String.valueOf(getProperty("active")));
    }

    public String toString() {
        return getGroupName();
    }
}
