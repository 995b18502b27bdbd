/*
 * Links one user to one group as a data object. getId joins the user and group identifiers with an
 * underscore, and hashCode hashes that string, so it agrees with equals, which compares the same
 * two fields.
 */
package kacang.services.security;

import kacang.model.DefaultDataObject;

public class UserGroup extends DefaultDataObject {

    private String userId;
    private String groupId;

    
    public UserGroup() {
    }

    public UserGroup(String userId, String groupId) {
        setUserId(userId);
        setGroupId(groupId);
    }

    /**
     * For user "u1" in group "g2" this returns "u1_g2", built fresh from the current fields on
     * each call.
     */
    public String getId() {
        StringBuffer id = new StringBuffer();
        id.append(getUserId()).append("_").append(getGroupId());
        return id.toString();
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }


    public boolean equals(Object another) {
        return another instanceof UserGroup
                && groupId.equals(((UserGroup)another).getGroupId())
                && userId.equals(((UserGroup)another).getUserId());
    }

    public int hashCode() {
        return getId().hashCode();
    }

}
