/*
 * Administers users through one panel holding an add form, an edit form and a user table, with the
 * table shown first. actionPerformed listens to all three and switches visibility by the name of
 * the widget that sent the event. An add action or a row selection on the table opens the matching
 * form if the current user holds the add or update permission. A form whose state flag is set
 * hands control back to the table.
 */
package kacang.services.security.ui;

import kacang.Application;
import kacang.services.security.SecurityService;
import kacang.services.security.User;
import kacang.stdui.Panel;
import kacang.stdui.Table;
import kacang.ui.Event;
import kacang.ui.EventListener;
import kacang.ui.Forward;
import kacang.ui.Widget;
import kacang.util.Log;

public class UserForm extends Panel implements EventListener {
    public static final String DEFAULT_TEMPLATE = "security/user";
    /**
     * Child widgets created by init; their names are the keys that actionPerformed dispatches on.
     */
    private AddUserForm addUser;
    private EditUserForm editUser;
    private UserTable viewUser;

    public UserForm() {
    }

    public UserForm(String s) {
        super(s);
    }

    public AddUserForm getAddUser() {
        return addUser;
    }

    public void setAddUser(AddUserForm addUser) {
        this.addUser = addUser;
    }

    public EditUserForm getEditUser() {
        return editUser;
    }

    public void setEditUser(EditUserForm editUser) {
        this.editUser = editUser;
    }

    public UserTable getViewUser() {
        return viewUser;
    }

    public void setViewUser(UserTable viewUser) {
        this.viewUser = viewUser;
    }

    public void init() {
        // Clears earlier children so a repeated init does not add a second set.
        removeChildren();

        addUser = new AddUserForm("addUser");
        editUser = new EditUserForm("editUser");
        viewUser = new UserTable("viewUser");

        addChild(addUser);
        addChild(editUser);
        addChild(viewUser);

        addUser.init();
        editUser.init();
        viewUser.init();

        // Starts with only the table visible.
        addUser.setHidden(true);
        editUser.setHidden(true);
        
        // All three children report to this panel, which alone decides which one is shown.
        addUser.addEventListener(this);
        editUser.addEventListener(this);
        viewUser.addEventListener(this);
    }

    public Forward actionPerformed(Event evt) {
        Widget w = evt.getWidget();
        SecurityService ss = (SecurityService) Application.getInstance().getService(SecurityService.class);
        User currentUser = getWidgetManager().getUser();

        try {

            if (w.getName().equals("viewUser")) {
                if (evt.getType().equals("action")) {
                    Table table = (Table) w;
                    if ("add".equals(table.getSelectedAction())) {
                        // Without the permission nothing changes and the table stays visible.
                        if (ss.hasPermission(currentUser.getId(), "kacang.services.security.User.add", null, null)) {
                            addUser.init();
                            addUser.setState(false);
                            addUser.setHidden(false);
                            editUser.setHidden(true);
                            viewUser.setHidden(true);
                        }
                    }
                } else if (evt.getType().equals("sel")) {
                    // The selected user's id comes from the request parameter id; a missing or
                    // empty one is ignored.
                    String id = evt.getRequest().getParameter("id");

                    if (id != null && !"".equals(id)) {
                        if (ss.hasPermission(currentUser.getId(), "kacang.services.security.User.update", null, null)) {
                            // The id is set before init so the edit form is prepared for the
                            // chosen user, and its state flag is then cleared.
                            editUser.setId(id);
                            editUser.init();
                            editUser.setState(false);
                            editUser.setHidden(false);
                            addUser.setHidden(true);
                            viewUser.setHidden(true);
                        }
                    }
                }
            } else if (w.getName().equals("addUser")) {
                // Only a set state flag returns to the table; the flag is cleared before the
                // switch so it is not read as set again.
                if (addUser.isState()) {
                    addUser.setState(false);
                    viewUser.setHidden(false);
                    addUser.setHidden(true);
                    editUser.setHidden(true);
                }
            } else if (w.getName().equals("editUser")) {
                if (editUser.isState()) {
                    editUser.setState(false);
                    viewUser.setHidden(false);
                    editUser.setHidden(true);
                    addUser.setHidden(true);
                }
            }
        } catch (Exception e) {
            // Any error is logged, and the visibility set so far is kept.
            Log.getLog(UserForm.class).error(e.toString(), e);
        }
        // A new, empty Forward is returned in every case.
        return new Forward();
    }
}
