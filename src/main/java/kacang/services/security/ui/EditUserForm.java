/*
 * Reuses AddUserForm's layout and save steps for an existing user. setId picks the user, init
 * fills the widgets from it, and getUserId passes the id to onValidate, so the save updates that
 * user instead of creating one.
 */
package kacang.services.security.ui;

import java.util.Iterator;
import java.util.Map;

import kacang.services.security.Group;
import kacang.services.security.User;
import kacang.stdui.TextField;
import kacang.util.Log;

import org.apache.commons.collections.SequencedHashMap;

/**
 * Edits the user whose id is set before init; an empty password keeps the old one.
 */
public class EditUserForm extends AddUserForm {
    private String id;

    public EditUserForm() {
    }

    public EditUserForm(String name) {
        super(name);
    }

    public void init() {
        super.init();
        // With no id, or an empty one, the form stays as AddUserForm built it, with every group on
        // the left.
        if (id != null && !"".equals(id)) {
            try {
                User user = getSecurityService().getUser(id);
                username.setValue(user.getUsername());
                for (int i = 0; i < PROPERTIES.length; i++) {
                    ((TextField) getChild(PROPERTIES[i])).setValue(user.getProperty(PROPERTIES[i]));
                }
                active.setChecked("1".equals(user.getProperty("active")));
                Map selected = new SequencedHashMap();
                for (Iterator i = getSecurityService().getUserGroups(id).iterator(); i.hasNext();) {
                    Group group = (Group) i.next();
                    selected.put(group.getId(), group.getName());
                }
                // Rebuilds both sides of the groups box, so the user's groups sit on the right and
                // only the other groups stay on the left.
                initGroups(selected);
            }
            catch (Exception e) {
                // A failed load is only logged, which leaves any fields already filled before the
                // failure.
                Log.getLog(getClass()).error(e.toString(), e);
            }
        }
    }

    protected String getUserId() {
        return id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
