/*
 * Edits an existing security group: it fills the inherited name, description, active flag,
 * permission checkboxes and member widgets from the SecurityService, and writes them back on
 * submit. initGroup loads the group, its flag and its permissions, and both setId and onRequest
 * call it. initUsers fills the member widget, either as a two-list combo box or as a popup id list
 * depending on isPopup. onValidate saves the group and then replaces its members and permissions
 * wholesale, unassigning everything before assigning what the widgets hold.
 */
package kacang.services.security.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kacang.Application;
import kacang.model.DaoQuery;
import kacang.model.operator.OperatorEquals;
import kacang.model.operator.OperatorNotIn;
import kacang.services.security.Group;
import kacang.services.security.PrincipalPermission;
import kacang.services.security.SecurityService;
import kacang.services.security.User;
import kacang.stdui.ComboSelectBox;
import kacang.ui.Event;
import kacang.ui.Forward;
import kacang.util.Log;

import org.apache.commons.collections.SequencedHashMap;

public class EditGroupForm extends BaseGroupForm {
    /**
     * These are the only forward names onValidate returns, and prefixing the class name keeps them
     * distinct from other forms' forwards.
     */
    private static final String FORWARD_SUCCESS = EditGroupForm.class.getName() + ".success";
    private static final String FORWARD_FAIL = EditGroupForm.class.getName() + ".fail";

    public EditGroupForm() {
        super();
    }

    public EditGroupForm(String name)  {
        super(name);
    }

    /**
     * With a null or empty id the base widgets are not created here, and getDefaultTemplate
     * returns an empty template name in the same case.
     */
    public void init() {
        if ( id!= null && !id.equals("")) {
            super.init();
            initGroup();
        }
    }

    /**
     * Copies the stored group into the widgets. Any exception is logged and swallowed, so the
     * widgets keep whatever values they had before the failing step.
     */
    private void initGroup() {

        if (id != null && !"".equals(id)) {
            Application application = Application.getInstance();
            SecurityService ss = (SecurityService) application.getService(SecurityService.class);
            Map conditionMap = new HashMap();

            try {

                // setId can run before init, so the widgets are created here when groupName does
                // not exist yet.
                if (groupName == null ){
                    super.init();
                }
                Group group = ss.getGroup(id);
                groupName.setValue(group.getName());
                description.setValue(group.getProperty("description"));
                if ( group.isActive() ) {
                    active.setChecked(true);
                } else {
                    active.setChecked(false);
                }

                // Every permission row for this principal is fetched and its box ticked; boxes are
                // only ever set to checked here, never cleared.
                conditionMap.put("principalId", id);

                Collection list = ss.getPrincipalPermissions(conditionMap, 0, -1);
                Iterator i = list.iterator();
                while (i.hasNext()) {
                    PrincipalPermission up = (PrincipalPermission)i.next();
                    // permission widget children are keyed with '_' instead of '.'
                    permissions.setChecked(up.getPermissionId().replace('.','_'),true);
                }
            }
            catch (Exception e) {
                Log.getLog(EditGroupForm.class).error(e.toString(),e);
            }
        }
    }


    public void onRequest(Event evt) {
        super.onRequest(evt);
        // to make sure init is done before looping
        initGroup();
    }


    public void setId(String id) {
        super.setId(id);
        // the id must be set before you call init
        initGroup();
    }


    /**
     * Nothing is done without an id. Outside a popup, the right list gets the group's members and
     * the left list every other user, both keyed by user id and ordered by username. In a popup
     * only the members' ids are handed to a UsersSelectBox.
     */
    public void initUsers() {
        if (!isPopup()) {
            if (id != null && !id.equals("")) {
                // SequencedHashMap keeps insertion order, so both lists stay in the username order
                // the queries return.
                Map leftValues = new SequencedHashMap();
                Map rightValues = new SequencedHashMap();
                SecurityService ss = (SecurityService) Application.getInstance().getService(SecurityService.class);

                try {
                    Collection rightUsers = ss.getGroupUsers(id, new DaoQuery(), 0, -1, "username", false);
                    Iterator i = rightUsers.iterator();
                    while (i.hasNext()) {
                        User u = (User)i.next();
                        String label = u.getName();
                        // Labels over 50 characters are cut: a 60-character name shows as its
                        // first 50 characters followed by "..", while the map key stays the full
                        // user id.
                        if (label.length() > 50) {
                            label = label.substring(0,50) + "..";
                        }
                        rightValues.put(u.getId(),label);
                    }
                    DaoQuery query = new DaoQuery();
                    // The member ids collected for the right list are excluded by id, so no user
                    // appears in both lists.
                    query.addProperty(new OperatorNotIn("id", rightValues.keySet().toArray(), "AND"));
                    Collection leftUsers = ss.getUsers(query, 0, -1, "username", false);
                    i = leftUsers.iterator();
                    while (i.hasNext()) {
                        User u = (User)i.next();
                        String label = u.getName();
                        if (label.length() > 50) {
                            label = label.substring(0,50) + "..";
                        }
                        leftValues.put(u.getId(),label);
                    }
                }
                catch (Exception e) {
                    // the lists shown stay: empty ones would unassign every user at the next save
                    Log.getLog(EditGroupForm.class).error(e.toString(),e);
                    return;
                }
                // The member widget is cast by the popup flag, ComboSelectBox here and
                // UsersSelectBox below, so its actual type must match isPopup.
                ComboSelectBox csb = ((ComboSelectBox)users);
                csb.setLeftValues(leftValues);
                csb.setRightValues(rightValues);
            }
        } else {
            if (id != null && !"".equals(id)) {
                SecurityService ss = (SecurityService)Application.getInstance().getService(SecurityService.class);
                try {
                    Collection ids = new ArrayList();
                    Collection rightUsers = ss.getGroupUsers(id, new DaoQuery(), 0, -1, "username", false);
                    Iterator i = rightUsers.iterator();
                    while (i.hasNext()) {
                        User u = (User)i.next();
                        ids.add(u.getId());
                    }
                    String[] idArray = (String[])ids.toArray(new String[]{});
                    UsersSelectBox usb = ((UsersSelectBox)users);
                    usb.setIds(idArray);
                }
                catch (Exception e) {
                    Log.getLog(EditGroupForm.class).error("Error retrieving users for group " + id, e);
                }
            }
        }
    }


    /**
     * The save only runs while isState() is false; after a successful save the state becomes true,
     * and further calls skip the writes and just return success while it stays true.
     */
    public Forward onValidate(Event evt) {
        setMessage("");

        // validate
        if (!isState()) {
            Application app = Application.getInstance();
            SecurityService ss = (SecurityService)app.getService(SecurityService.class);

            try {
                DaoQuery query = new DaoQuery();
                // Looks for a group with the same name; the id condition is joined with AND NOT,
                // so the group being edited does not count as a clash.
                query.addProperty(new OperatorEquals("groupName", groupName.getValue(), "AND"));
                query.addProperty(new OperatorEquals("id", id, "AND NOT"));

                Collection groups = ss.getGroups(query,0,-1,null,false);
                if (!groups.isEmpty()) {
                    setMessage(app.getMessage("security.error.groupNameInUse", "Group Name Already In Use"));
                    return new Forward(FORWARD_FAIL, null, false);
                }

                Group group = new Group();
                group.setId(id);
                group.setGroupName((String)groupName.getValue());
                group.setProperty("description", description.getValue());
                if ( active.isChecked() ) {
                    group.setProperty("active", "1");
                } else {
                    group.setProperty("active", "0");
                }

                ss.addGroup(group, false);

                // log action
                User user = getWidgetManager().getUser();
                // The update is recorded twice: as an info line, and as an audit entry carrying
                // the user, the remote address and the session id.
                Log.getLog(getClass()).info("Group [id:"+group.getId()+",name:"+group.getName()+"] updated by ["+user.getUsername()+"] on "+new Date());
                Log.getLog(getClass()).write(new Date(), group.getId(), user.getId(), "Security: Group updated","Group "+group.getName()+" with ID "+group.getId()+" updated successfully",evt.getRequest().getRemoteAddr(),evt.getRequest().getSession().getId());

                if (!isPopup()) {
                    // update users
                    Collection list = ((ComboSelectBox)users).getRightValues().keySet();
                    ss.unassignUsers(id);
                    if (list != null && list.size() > 0) {
                        ss.assignUsers(id, (String[])list.toArray(new String[]{}));
                    }
                } else {
                    // In a popup a null id array assigns nobody, and since unassignUsers has
                    // already run the group is left empty.
                    String[] changingUsers = ((UsersSelectBox)users).getIds();
                    ss.unassignUsers(id);
                    if (changingUsers != null) {
                      ss.assignUsers(group.getId(), changingUsers);
                    }
                }

                // update permissions
                ss.unassignPermissions(id);

                // Permissions are rebuilt per module from the ticked boxes; a module with nothing
                // ticked gets no assignPermissions call.
                Map modules = permissions.getPermissions();
                Iterator iterator = modules.keySet().iterator();
                while (iterator.hasNext()) {
                    String module = (String) iterator.next();
                    Collection pCol = permissions.getPermissions(module,true);

                    if (pCol.size() > 0) {
                        ss.assignPermissions(id, module, (String[]) pCol.toArray(new String[]{}), null);
                    }
                }
            }
            catch (Exception e) {
                // The failure path skips init and setState, so the form stays unsaved and can be
                // submitted again.
                Log.getLog(EditGroupForm.class).error(e.toString(), e);
                return new Forward(FORWARD_FAIL, null, false);
            }
        }
        // init reloads the widgets from the stored group before the form is marked saved.
        init();
        setState(true);
        return new Forward(FORWARD_SUCCESS, null, false);
    }

    public String getDefaultTemplate() {

        if ( this.id == null || this.id.equals(""))
            return "";

        return super.getDefaultTemplate();
    }
}
