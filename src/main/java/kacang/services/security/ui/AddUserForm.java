/*
 * Builds a two-column form for a new user and saves it through the security service in onValidate.
 * The form holds a username, a password and its confirmation, the text fields named in PROPERTIES,
 * an active box and a two-sided groups box. init lays out the widgets and fills the groups box,
 * and onSubmit lets the cancel button end the form without calling super.onSubmit. onValidate
 * checks the passwords and the username, writes the user, replaces its group assignments and logs
 * the change. The state flag is set by cancel and by each save, and once it is true, later
 * validation skips saving. A subclass that returns an id from getUserId turns the same flow into
 * an edit of that user.
 */
package kacang.services.security.ui;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import kacang.Application;
import kacang.model.DaoQuery;
import kacang.services.security.Group;
import kacang.services.security.SecurityService;
import kacang.services.security.User;
import kacang.stdui.Button;
import kacang.stdui.CheckBox;
import kacang.stdui.ComboSelectBox;
import kacang.stdui.Form;
import kacang.stdui.Label;
import kacang.stdui.Password;
import kacang.stdui.TextField;
import kacang.stdui.validator.ValidatorNotEmpty;
import kacang.ui.Event;
import kacang.ui.Forward;
import kacang.util.Encryption;
import kacang.util.Log;
import kacang.util.UuidGenerator;

import org.apache.commons.collections.SequencedHashMap;

/**
 * Adds a user with the fields of the profile form, its state and its groups.
 */
public class AddUserForm extends Form {
    /**
     * The user's properties that the form edits, each in a text field of the same name.
     */
    public static final String[] PROPERTIES = {"firstName", "lastName", "email1", "address", "postcode", "city", "state",
            "country", "telOffice", "telHome", "telMobile", "fax"};
    /**
     * Forward names are built from this class's name, for example
     * kacang.services.security.ui.AddUserForm.success, and subclasses such as EditUserForm use the
     * same names.
     */
    private static final String FORWARD_SUCCESS = AddUserForm.class.getName() + ".success";
    private static final String FORWARD_FAIL = AddUserForm.class.getName() + ".fail";

    protected TextField username;
    protected Password password;
    protected Password confirmPassword;
    protected CheckBox active;
    /**
     * The left side lists groups the user is not in, and the right side lists the groups the user
     * will be assigned to. onValidate saves the keys of the right side, which are group ids.
     */
    protected ComboSelectBox groups;
    protected Button userButton;
    protected Button cancelButton;

    /**
     * Stays false until the form is saved or cancelled.
     */
    protected boolean state = false;

    public AddUserForm() {
    }

    public AddUserForm(String name) {
        super(name);
    }

    public void init() {
        // Clearing earlier children means a second init, such as the one onValidate runs after a
        // save, rebuilds the form instead of adding another set of fields.
        removeChildren();
        setMethod("post");
        setColumns(2);
        Application app = Application.getInstance();

        username = new TextField("username");
        username.addChild(new ValidatorNotEmpty("validUsername", app.getMessage("security.error.username", "Please enter a username")));
        password = new Password("password");
        confirmPassword = new Password("confirmPassword");
        addField(app.getMessage("security.label.username", "Username"), username);
        addField(app.getMessage("security.label.password", "Password"), password);
        addField(app.getMessage("security.label.confirmPassword", "Confirm Password"), confirmPassword);
        for (int i = 0; i < PROPERTIES.length; i++) {
            // Each property's text field is named after the property, so onValidate and
            // EditUserForm can find it with getChild(PROPERTIES[i]). When no message exists, the
            // label falls back to the raw property name.
            addField(app.getMessage("security.label." + PROPERTIES[i], PROPERTIES[i]), new TextField(PROPERTIES[i]));
        }
        active = new CheckBox("active");
        addField(app.getMessage("security.label.active", "Active"), active);
        groups = new ComboSelectBox("groups");
        addField(app.getMessage("security.label.groups", "Groups"), groups);
        groups.init();

        userButton = new Button("userButton", app.getMessage("security.label.save", "Save"));
        cancelButton = new Button("cancelButton", app.getMessage("security.label.cancel", "Cancel"));
        addField("", userButton);
        addChild(cancelButton);
        // A new form starts with nothing selected, so every group the query returns goes to the
        // left side.
        initGroups(new SequencedHashMap());
    }

    protected void addField(String label, kacang.ui.Widget field) {
        // Each field is preceded by a Label named after the field plus "Label", for example
        // usernameLabel.
        addChild(new Label(field.getName() + "Label", label));
        addChild(field);
    }

    /**
     * Puts the given groups on the right of the groups box and the others on its left.
     */
    protected void initGroups(Map selected) {
        Map left = new SequencedHashMap();
        try {
            // Reads groups sorted by groupName and not descending, from start 0 with -1 as the row
            // count.
            Collection list = getSecurityService().getGroups(new DaoQuery(), 0, -1, "groupName", false);
            for (Iterator i = list.iterator(); i.hasNext();) {
                Group group = (Group) i.next();
                // Groups already on the right are skipped, matched by group id, so a group never
                // shows on both sides.
                if (!selected.containsKey(group.getId())) {
                    left.put(group.getId(), group.getName());
                }
            }
        }
        catch (Exception e) {
            // A failed read is only logged. The box still gets the left entries gathered so far
            // and the given right side.
            Log.getLog(getClass()).error(e.toString(), e);
        }
        groups.setLeftValues(left);
        groups.setRightValues(selected);
    }

    protected SecurityService getSecurityService() {
        return (SecurityService) Application.getInstance().getService(SecurityService.class);
    }

    /**
     * Gets the id of the user being edited; null for a new user.
     */
    protected String getUserId() {
        // Null marks a new user throughout onValidate: a password is required, any existing user
        // with the username is a clash, and a fresh id is generated.
        return null;
    }

    public Forward onSubmit(Event evt) {
        // Cancel is recognised by comparing its absolute name with the clicked button found in the
        // request.
        if (cancelButton.getAbsoluteName().equals(findButtonClicked(evt))) {
            setState(true);
            return new Forward();
        }
        return super.onSubmit(evt);
    }

    public Forward onValidate(Event evt) {
        // Clears the message from an earlier attempt, so a pass that succeeds shows none.
        setMessage("");
        // Saving runs only while state is false. Once the form is cancelled or saved, it only
        // re-inits and returns the success forward.
        if (!isState()) {
            Application app = Application.getInstance();
            SecurityService ss = getSecurityService();
            String userId = getUserId();
            try {
                String plain = (String) password.getValue();
                if (userId == null && (plain == null || plain.length() == 0)) {
                    setMessage(app.getMessage("security.error.password", "Please enter a password"));
                    return new Forward(FORWARD_FAIL, null, false);
                }
                // The confirmation is compared whenever a password value came. An edit with both
                // boxes empty passes, while a typed password with an empty confirmation fails.
                if (plain != null && !plain.equals(confirmPassword.getValue())) {
                    setMessage(app.getMessage("security.error.confirmPassword", "Passwords do not match"));
                    return new Forward(FORWARD_FAIL, null, false);
                }
                // Any user with this username but a different id is a clash. For a new user userId
                // is null, so every match fails. When editing user u1, a match whose id is u1 is
                // the user itself and is passed over.
                for (Iterator i = ss.getUsersByUsername((String) username.getValue()).iterator(); i.hasNext();) {
                    if (!((User) i.next()).getId().equals(userId)) {
                        setMessage(app.getMessage("security.error.usernameInUse", "Username Already In Use"));
                        return new Forward(FORWARD_FAIL, null, false);
                    }
                }

                // an edited user is reloaded, so that what the form does not show is kept
                User user = userId == null ? new User() : ss.getUser(userId);
                // Only a new user gets a generated id; a reloaded user keeps the id it was read
                // with.
                if (userId == null) {
                    user.setId(UuidGenerator.getInstance().getUuid());
                }
                user.setUsername((String) username.getValue());
                // An empty password leaves the digest as it was, which for a reloaded user is its
                // old one.
                if (plain != null && plain.length() > 0) {
                    user.setPassword(new Encryption().encrypt(plain));
                }
                for (int i = 0; i < PROPERTIES.length; i++) {
                    user.setProperty(PROPERTIES[i], ((TextField) getChild(PROPERTIES[i])).getValue());
                }
                // Active is stored as the string 1 or 0, and EditUserForm reads it back by
                // comparing it with 1.
                user.setProperty("active", active.isChecked() ? "1" : "0");
                // The second argument is true only for a new user.
                ss.addUser(user, userId == null);

                // Unassigning every group first drops the groups moved back to the left. Then the
                // group ids on the right side are assigned.
                ss.unassignGroups(user.getId());
                ss.assignGroups(user.getId(), (String[]) groups.getRightValues().keySet().toArray(new String[0]));

                // The log entry names the acting user, taken from the widget manager, and its text
                // says created or updated.
                User currentUser = getWidgetManager().getUser();
                String operation = userId == null ? "created" : "updated";
                Log.getLog(getClass()).write(new Date(), user.getId(), currentUser.getId(), "Security: User " + operation,
                        "User " + user.getUsername() + " with ID " + user.getId() + " " + operation + " successfully",
                        evt.getRequest().getRemoteAddr(), evt.getRequest().getSession().getId());
            }
            catch (Exception e) {
                // Any failure in the steps above is logged and returns the fail forward without
                // setting a message.
                Log.getLog(getClass()).error(e.toString(), e);
                return new Forward(FORWARD_FAIL, null, false);
            }
        }
        // Rebuilding empties the fields after a new user is saved; in EditUserForm it reloads the
        // saved user.
        init();
        setState(true);
        return new Forward(FORWARD_SUCCESS, null, false);
    }

    public boolean isState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }
}
