/*
 * Lays out the widgets shared by the group forms: a name field with a non-empty validator, a
 * description, an active checkbox, a user selector, a permissions subform, and save and cancel
 * buttons. An application property decides at each init whether users are chosen with
 * ComboSelectBox or UsersSelectBox. Subclasses fill that selector in initUsers, which runs at the
 * end of init and again on every request. onSubmit handles the cancel button apart from normal
 * submission.
 */
package kacang.services.security.ui;

import kacang.Application;
import kacang.stdui.Button;
import kacang.stdui.CheckBox;
import kacang.stdui.ComboSelectBox;
import kacang.stdui.Form;
import kacang.stdui.FormField;
import kacang.stdui.TextBox;
import kacang.stdui.TextField;
import kacang.stdui.validator.ValidatorNotEmpty;
import kacang.ui.Event;
import kacang.ui.Forward;

public abstract class BaseGroupForm extends Form {
    /**
     * Property read by isPopup: the string "true", in any letter case, selects the popup selector,
     * and any other value or a missing property selects the combo box.
     */
    public static final String APPLICATION_KEY_USER_SELECT = "services.security.user-popup";

    public static final String DEFAULT_TEMPLATE = "security/groupForm";
    protected TextField groupName;
    protected TextBox description;
    protected PermissionsForm permissions;
    protected FormField users;
    protected CheckBox active;
    protected ValidatorNotEmpty validGroupname;

    protected Button groupButton;
    protected Button cancelButton;

    protected String id;

    /**
     * Set true after a cancel and by subclasses after saving; AddGroupForm skips its save steps
     * while it is true.
     */
    protected boolean state = false;
    protected boolean showUsername;

    public BaseGroupForm() {
    }

    public BaseGroupForm(String name) {
        super(name);
    }

    public boolean isPopup() {
        Application app = Application.getInstance();
        return Boolean.valueOf(app.getProperty(APPLICATION_KEY_USER_SELECT)).booleanValue();
    }

    /**
     * Removes the existing children first, so a repeated init replaces every widget instead of
     * adding duplicates, and the fields then refer to the new instances.
     */
    public void init() {
        removeChildren();
        setMethod("post");

        Application application = Application.getInstance();

        groupName = new TextField("groupName");
        description = new TextBox("description");
        permissions = new PermissionsForm("permissions");

        // The selector type chosen here must match the casts that subclasses make in initUsers and
        // when saving, which read the same property again.
        if (!isPopup()) {
            users = new ComboSelectBox("users");
        } else {
            users = new UsersSelectBox("users");
            ((UsersSelectBox) users).setShowUsername(isShowUsername());
        }

        active = new CheckBox("active");
        validGroupname = new ValidatorNotEmpty("validGroupname");
        groupButton = new Button("groupButton");
        groupButton.setText(application.getMessage("security.label.save", "Save"));
        cancelButton = new Button("cancelButton");
        cancelButton.setText(application.getMessage("security.label.cancel", "Cancel"));

        addChild(groupName);
        addChild(description);
        addChild(active);
        addChild(users);
        addChild(permissions);
        addChild(groupButton);
        addChild(cancelButton);

        // The child widgets are initialized only after being added. initUsers runs last, so the
        // user selector is already initialized when it is filled.
        permissions.init();
        users.init();

        groupName.addChild(validGroupname);

        initUsers();
    }

    public abstract void initUsers();

    public void onRequest(Event evt) {
        initUsers();
    }

    public Forward onSubmit(Event evt) {
        Forward forward = new Forward();

        // process only if not cancelled
        if (cancelButton.getAbsoluteName().equals(findButtonClicked(evt))) {
            setState(true);
        } else {
            forward = super.onSubmit(evt);
        }

        return forward;
    }

    public String getDefaultTemplate() {
        return DEFAULT_TEMPLATE;
    }

    public TextField getGroupName() {
        return groupName;
    }

    public void setGroupName(TextField groupName) {
        this.groupName = groupName;
    }

    public TextBox getDescription() {
        return description;
    }

    public void setDescription(TextBox description) {
        this.description = description;
    }

    public CheckBox getActive() {
        return active;
    }

    public void setActive(CheckBox active) {
        this.active = active;
    }

    public PermissionsForm getPermissions() {
        return permissions;
    }

    public void setPermissions(PermissionsForm permissions) {
        this.permissions = permissions;
    }

    public FormField getUsers() {
        return users;
    }

    public void setUsers(FormField users) {
        this.users = users;
    }

    public Button getGroupButton() {
        return groupButton;
    }

    public void setGroupButton(Button groupButton) {
        this.groupButton = groupButton;
    }

    public Button getCancelButton() {
        return cancelButton;
    }

    public void setCancelButton(Button cancelButton) {
        this.cancelButton = cancelButton;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    public boolean isShowUsername() {
        return showUsername;
    }

    public void setShowUsername(boolean showUsername) {
        this.showUsername = showUsername;
    }
}
