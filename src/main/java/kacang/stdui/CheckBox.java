package kacang.stdui;

import kacang.ui.Event;
import kacang.ui.Forward;

/**
 * A check box. It posts its value under its absolute name when checked, and is
 * checked after a submit only when that parameter came.
 */
public class CheckBox extends FormField {
    private String text;
    private boolean checked;
    private String groupName;

    public CheckBox() {
        super();
    }

    public CheckBox(String name) {
        super(name);
    }

    public CheckBox(String name, String text) {
        super(name);
        setText(text);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Gets the value posted when checked: the value, else the name.
     */
    public String getPostedValue() {
        return getValue() != null ? getValue().toString() : getName();
    }

    public Forward onSubmit(Event evt) {
        setChecked(evt.getRequest().getParameter(getAbsoluteName()) != null);
        performValidation(evt);
        return null;
    }

    public String getDefaultTemplate() {
        return "checkbox";
    }
}
