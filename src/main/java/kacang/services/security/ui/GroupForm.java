/*
 * A panel that switches among three child widgets: a group list, an add-group form and an
 * edit-group form. Only one of them is visible at a time. This panel listens to all three children
 * and changes which one is shown. The changes follow table actions, row selections and the state
 * flag each form reports. Add and edit views open only when the security service grants the
 * current user the matching Group permission.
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

public class GroupForm extends Panel implements EventListener {
    public static final String DEFAULT_TEMPLATE = "security/group";

    private AddGroupForm addGroup;
    private EditGroupForm editGroup;
    private GroupTable viewGroup;

    public GroupForm() {
    }

    public GroupForm(String name) {
        super(name);
    }

    public AddGroupForm getAddGroup() {
        return addGroup;
    }

    public void setAddGroup(AddGroupForm addGroup) {
        this.addGroup = addGroup;
    }

    public EditGroupForm getEditGroup() {
        return editGroup;
    }

    public void setEditGroup(EditGroupForm editGroup) {
        this.editGroup = editGroup;
    }

    public GroupTable getViewGroup() {
        return viewGroup;
    }

    public void setViewGroup(GroupTable viewGroup) {
        this.viewGroup = viewGroup;
    }

    /**
     * Rebuilds the children from scratch; clearing them first keeps repeated calls from attaching
     * duplicate children.
     */
    public void init() {
        removeChildren();
        addGroup = new AddGroupForm("addGroup");
        editGroup = new EditGroupForm("editGroup");
        viewGroup = new GroupTable("viewGroup");

        // Children are attached before their init runs. GroupTable's model reads the widget
        // manager while it is being built.
        addChild(addGroup);
        addChild(editGroup);
        addChild(viewGroup);

        addGroup.init();
        editGroup.init();
        viewGroup.init();

        // The panel starts on the group list; both forms stay hidden until a table event opens
        // one.
        addGroup.setHidden(true);
        editGroup.setHidden(true);

        addGroup.addEventListener(this);
        editGroup.addEventListener(this);
        viewGroup.addEventListener(this);
    }

    /**
     * Decides the next view from the name of the widget that raised the event. A denied permission
     * or an unknown event leaves the view unchanged, and the result is always an empty Forward.
     */
    public Forward actionPerformed(Event evt) {
        Widget w = evt.getWidget();

        SecurityService securityService = (SecurityService) Application.getInstance().getService(SecurityService.class);
        User currentUser = this.getWidgetManager().getUser();
        try {

            // group table
            if (w.getName().equals("viewGroup")) {
                if (evt.getType().equals("action")) {
                    Table t = (Table) w;
                    // The "add" action is offered by GroupTableModel only to users with Group.add,
                    // but the permission is checked again here before the form is shown.
                    if ("add".equals(t.getSelectedAction())) {
                        if (securityService.hasPermission(currentUser.getId(), "kacang.services.security.Group.add", null, null)) {
                            addGroup.init();
                            addGroup.setState(false);
                            addGroup.setHidden(false);
                            editGroup.setHidden(true);
                            viewGroup.setHidden(true);
                        }
                    }
                } else if (evt.getType().equals("sel")) {
                    // The "id" parameter comes from the group name column's URL parameter, which
                    // GroupTableModel sets only for users with Group.update. An empty or missing
                    // id does nothing.
                    String selId = evt.getRequest().getParameter("id");
                    if (selId != null && !"".equals(selId)) {
                        if (securityService.hasPermission(currentUser.getId(), "kacang.services.security.Group.update", null, null)) {
                            editGroup.setId(selId);
                            editGroup.init();
                            editGroup.setState(false);
                            editGroup.setHidden(false);
                            addGroup.setHidden(true);
                            viewGroup.setHidden(true);
                        }
                    }
                }
            } else if (w.getName().equals("addGroup")) {
                // The form's state flag is read as a signal to go back to the list; it is reset so
                // the next visit to the form starts with state false.
                if (addGroup.isState()) {
                    addGroup.setState(false);
                    viewGroup.setHidden(false);
                    addGroup.setHidden(true);
                    editGroup.setHidden(true);
                }
            } else if (w.getName().equals("editGroup")) {
                if (editGroup.isState()) {
                    editGroup.setState(false);
                    viewGroup.setHidden(false);
                    editGroup.setHidden(true);
                    addGroup.setHidden(true);
                }
            }
        } catch (Exception ex) {
            // Any failure, including a permission lookup error, is logged and the current view is
            // kept.
            Log.getLog(GroupForm.class).error(ex.toString(), ex);
        }

        return new Forward();
    }
}
