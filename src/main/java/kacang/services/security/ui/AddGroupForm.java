/*
 * Creates a new security group from the fields laid out by BaseGroupForm. initUsers fills the
 * combo user selector with every user when the popup selector is off. onValidate rejects a name
 * already in use, stores the group under a new UUID, logs the creation, assigns the chosen users
 * and permissions, then rebuilds the form and sets its state flag. Any exception along the way is
 * logged and leads to the fail forward.
 */
package kacang.services.security.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import kacang.Application;
import kacang.model.DaoQuery;
import kacang.model.operator.OperatorEquals;
import kacang.services.security.Group;
import kacang.services.security.SecurityService;
import kacang.services.security.User;
import kacang.stdui.ComboSelectBox;
import kacang.ui.Event;
import kacang.ui.Forward;
import kacang.util.Log;
import kacang.util.UuidGenerator;

import org.apache.commons.collections.SequencedHashMap;

public class AddGroupForm extends BaseGroupForm {
    /**
     * Fixed value returned by getId; the stored group's real identifier is generated separately
     * inside onValidate.
     */
    private static final String ADD_GROUP_ID = "ANONYMOUS";
    private static final String FORWARD_SUCCESS = "kacang.services.security.ui.AddGroupForm.success";
    private static final String FORWARD_FAIL = "kacang.services.security.ui.AddGroupForm.fail";

    public AddGroupForm() {
    }

    public AddGroupForm(String name) {
        super(name);
    }

    /**
     * Only the combo selector is filled here; with the popup selector the chosen user ids are read
     * from UsersSelectBox at save time. If no users are found, the left values are not set.
     */
    public void initUsers() {
        if (!isPopup()) {
            Map userList = getUserList();
            if (!userList.isEmpty()) {
                ((ComboSelectBox) users).setLeftValues(userList);
            }
        }
    }

    /**
     * Maps each user id to a display name. SequencedHashMap keeps insertion order, so names appear
     * in the order the service returns them. On an exception, the error is logged and whatever
     * entries were already added are returned.
     */
    private Map getUserList() {
        Map userList = new SequencedHashMap();

        // Get the list of users
        Collection users = new ArrayList();
        try {
            SecurityService ss = (SecurityService) Application.getInstance().getService(SecurityService.class);
            users = ss.getUsers(new DaoQuery(), 0, -1, "username", false);

            Iterator i = users.iterator();
            while (i.hasNext()) {
                User user = (User)i.next();

                String name = user.getName();
                // Longer names are cut to their first 50 characters plus "..", so a 60-character
                // name is shown as 52 characters.
                if (name.length() > 50) {
                    // trim to a max of 50 chars
                    name = name.substring(0, 50) + "..";
                }

                userList.put(user.getId(), name);
            }
        }
        catch (Exception e) {
            Log.getLog(AddGroupForm.class).error(e.toString(), e);
        }

        return userList;
    }

    public Forward onValidate(Event evt) {
        setMessage("");

        // When the state flag is already true, as after a save or a cancel, the save steps are
        // skipped and the form is simply reinitialized with a success forward.
        if (!isState()) {
            Application application = Application.getInstance();
            SecurityService ss = (SecurityService)application.getService(SecurityService.class);

            try {
                DaoQuery query = new DaoQuery();
                query.addProperty(new OperatorEquals("groupName", groupName.getValue(), "AND"));

                // Asks for at most one group with the same name; any result means the name is
                // taken.
                Collection result = ss.getGroups(query, 0, 1, "groupName", false);
                if (result.size() > 0) {
                    setMessage(application.getMessage("security.error.groupNameInUse", "Group Name Already In Use"));
                    return new Forward(FORWARD_FAIL, null, false);
                }

                // group ID
                UuidGenerator uuid = UuidGenerator.getInstance();
                String id = uuid.getUuid();

                Group group = new Group();
                group.setId(id);
                group.setGroupName((String)groupName.getValue());
                group.setProperty("description", description.getValue());

                if (active.isChecked()) {
                    group.setProperty("active","1");
                } else {
                    group.setProperty("active","0");
                }


                // The group is stored first, and the users and permissions below are assigned
                // against its identifier.
                ss.addGroup(group, true);

                User currentUser = getWidgetManager().getUser();
                Log.getLog(getClass()).info("Group [id:" + group.getId() + ",name:" + group.getName() +  "] created by ["+ currentUser.getUsername() + "] on " + new Date());
                Log.getLog(getClass()).write(new Date(), group.getId(), currentUser.getId(), "Security: Group created", "Group " + group.getName() + " with ID " + group.getId() + " created successfully", evt.getRequest().getRemoteAddr(), evt.getRequest().getSession().getId());

                // assign users
                if (!isPopup()) {
                    // The right-hand side holds the chosen users, keyed by the user ids that
                    // getUserList put in.
                    Map usersList = ((ComboSelectBox) users).getRightValues();
                    Collection keys = usersList.keySet();
                    if (keys != null && keys.size() > 0) {
                        ss.assignUsers(group.getId(), (String[])keys.toArray(new String[0]));
                    }
                } else {
                    String[] userIds = ((UsersSelectBox) users).getIds();
                    if (userIds != null)
                    {
                        ss.assignUsers(group.getId(), userIds);
                    }
                }

                // assign permissions
                Map modulesMap = permissions.getPermissions();
                // Walks every module the permissions subform knows; a module whose returned
                // collection is empty makes no assignment call.
                for (Iterator i=modulesMap.keySet().iterator(); i.hasNext(); ) {
                    String mod = (String)i.next();
                    Collection selectedPerms = permissions.getPermissions(mod, true);

                    if (selectedPerms.size() > 0) {
                        ss.assignPermissions( group.getId(), mod, (String[])selectedPerms.toArray(new String[0]), null );
                    }
                }

            } catch (Exception e) {
                Log.getLog(AddGroupForm.class).error(e.toString(), e);
                return new Forward(FORWARD_FAIL, null, false);
            }
        }

        // Rebuilds all child widgets, which drops the entered values so the form starts blank for
        // the next group.
        init();
        setState(true);

        return new Forward(FORWARD_SUCCESS, null, false);
    }

    public String getId() {
        return ADD_GROUP_ID;
    }
}
