package kacang.stdui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * <P>HTML button group component.</P>
 */
public class ButtonGroup extends FormField {
    /**
     * A group holds only one kind of button; the type defaults to radio.
     */
    public static final String CHECKBOX_TYPE = "checkbox";
    public static final String RADIO_TYPE = "radio";
    private String width;
    private int columns;
    private String type = RADIO_TYPE;


    /**
     * Constructor
     */
    public ButtonGroup() {
    }

    /**
     * Constructor
     * @param name button group's name
     */
    public ButtonGroup(String name) {
        super(name);
    }

    /**
     * Constructor
     * @param name button group's name
     * @param type type of button group
     */
    public ButtonGroup(String name, String type) {
        super(name);
        setType(type);
    }

    /**
     * Constructor
     * @param name button group's name
     * @param checkBoxes array of checkboxes to add to the button group
     */
    public ButtonGroup(String name, CheckBox[] checkBoxes) {
        super(name);
        // The type is set before the loop because addButton drops buttons whose kind does not
        // match the type.
        type = CHECKBOX_TYPE;
        for (int i = 0; i < checkBoxes.length; i++) {
            addButton(checkBoxes[i]);
        }
    }

    /**
     * Constructor
     * @param name button group's name
     * @param radios array of radio buttons to add to the button group
     */
    public ButtonGroup(String name, Radio[] radios) {
        super(name);
        type = RADIO_TYPE;
        for (int i = 0; i < radios.length; i++) {
            addButton(radios[i]);
        }
    }

    /**
     * Get width of this widget
     * @return Widget width
     */
    public String getWidth() {
        return width;
    }

    /**
     * Set width of this widget
     * @param width Widget width
     */
    public void setWidth(String width) {
        this.width = width;
    }

    /**
     * Gets the number of columns.
     * @return Number of columns
     */
    public int getColumns() {
        return columns;
    }

    /**
     * Sets the number of columns.
     * @param columns Number of columns
     */
    public void setColumns(int columns) {
        this.columns = columns;
    }

    /**
     * Get the default template used for rendering this form field
     *
     * @return Default template
     */
    public String getDefaultTemplate() {
        return "buttongroup";
    }

    /**
     * Sets the type of this button group.
     * @param type type of button group
     */
    public void setType(String type) {
        // Any value other than "checkbox", including null, makes this a radio group.
        if ( CHECKBOX_TYPE.equals(type) ) {
            this.type = type;
        } else {
            this.type = RADIO_TYPE;
        }
    }

    /**
     * <p>Gets the selected button.</p>
     * <p>Note that you should only call this method if your button group
     * contains only radio buttons. This method is more efficient than
     * <code>getSelectedButtons()</code>.</p>
     * @return Widget name of the selected button
     */
    public String getSelectedButton() {
        // Every child is cast to CheckBox, so a child of another type throws ClassCastException;
        // the first checked child in childMap order wins.
        List children = new ArrayList(childMap.values());
        CheckBox checkbox;
        for (int i = 0; i < children.size(); i++) {
            checkbox= (CheckBox) children.get(i);
            if( checkbox.isChecked() ) {
                return checkbox.getAbsoluteName();
            }
        }
        return null;
    }

    /**
     * <p>Gets a list of selected buttons.</p>
     * <p>Note that you should only call this method if your button group
     * contains only checkboxes. Checkboxes can support multiple selections.</p>
     * @return List of widget names of the selected buttons
     */
    public List getSelectedButtons() {
        List children = new ArrayList(childMap.values());
        CheckBox checkbox;
        ArrayList selectedButtons = new ArrayList();
        for (int i = 0; i < children.size(); i++) {
            checkbox= (CheckBox) children.get(i);
            if( checkbox.isChecked() ) {
                selectedButtons.add(checkbox.getAbsoluteName());
            }
        }
        return selectedButtons;
    }

    /**
     * Gets value of button group. Allows Collection of String for Checkbox and String for Radio
     * @return Selected button/s
     */
    public Object getValue() {
        Object value = null;
        List children = new ArrayList(childMap.values());

        // The first child alone decides the value kind; an empty group gives an empty list.
        if (!children.isEmpty() && children.get(0) instanceof Radio) {
            value = getSingleValue(children);
        }
        else {
            value = getListValues(children);
        }
        return value;
    }


    private List getListValues(List children) {
        int size = children.size();
        ArrayList values = new ArrayList();
        for (int i = 0; i < size; i++) {
            if (children.get(i) instanceof CheckBox) {
                CheckBox field = (CheckBox) children.get(i);
                if (field.isChecked()) {
                    values.add(field.getValue());
                }
            }
        }
        // Empty list when nothing is checked.
        return values;
    }

    private String getSingleValue(List children) {
        int size = children.size();
        String singleValue = "";
        for (int i = 0; i < size; i++) {
            if (children.get(i) instanceof Radio) {
                Radio field = (Radio) children.get(i);
                if (field.isChecked()) {
                    // No break, so if several radios are checked the last one wins; the result is
                    // "" when none is checked.
                    singleValue = (String)field.getValue();
                }
            }
        }
        return singleValue;
    }

    /**
     * Adds a button to the button group.
     * @param checkbox checkbox to add to the group
     */
    public void addButton(CheckBox checkbox) {
        // A checkbox added to a radio group is dropped without an error; the same applies to
        // radios added to a checkbox group.
        if ( CHECKBOX_TYPE.equals(type) ) {
            checkbox.setGroupName(name);
            addChild(checkbox);
        }
    }

    /**
     * Adds a button to the button group.
     * @param radio radio button to add to the group
     */
    public void addButton(Radio radio) {
        if ( RADIO_TYPE.equals(type) ) {
            radio.setGroupName(name);
            addChild(radio);
        }
    }

    /**
     * Adds buttons to the button group.
     * @param checkboxes array of checkboxes to add to the group
     */
    public void addButtons(CheckBox[] checkboxes) {
        if ( CHECKBOX_TYPE.equals(type) ) {
            for (int i = 0; i < checkboxes.length; i++) {
                addButton(checkboxes[i]);
            }
        }
    }

    /**
     * Adds buttons to the button group.
     * @param radios array of radio buttons to add to the group
     */
    public void addButtons(Radio[] radios) {
        if ( RADIO_TYPE.equals(type) ) {
            for (int i = 0; i < radios.length; i++) {
                addButton(radios[i]);
            }
        }
    }

    /**
     * Removes the specified button from the group.
     * @param button Button to remove
     */
    public void removeButton(FormField button) {
        childMap.remove(button.getName());
    }

    /**
     * Gets number of buttons in this button group.
     * @return Number of buttons in this button group
     */
    public int getButtonCount() {
        return childMap.size();
    }

    /**
     * Get buttons in this button group.
     * @return Buttons in this button group
     */
    public Collection getButtons() {
        return new ArrayList(childMap.values());
    }

    /**
     * Gets the string representation of the options in this button group,
     * delimited by ';'. The string will be in the format of
     * 'value1=text1;value2=text2;...'. The value and text is separated by '='.
     * Note: Values and texts cannot contain the characters '=' and ';'.
     * @return String representation of the options in this button group.
     */
    public String getOptions() {
        java.util.Iterator childrenIter = getChildren().iterator();
        StringBuffer optionBuffer = new StringBuffer();
        while (childrenIter.hasNext()) {
            CheckBox f = (CheckBox) childrenIter.next();
            // Children {a=Apple, b=Banana} give "a=Apple;b=Banana;", and the trailing ';' is cut
            // below.
            optionBuffer.append(f.getValue()).append('=').append(f.getText()).append(';');
        }
        if (optionBuffer.length() == 0) {
            return "";
        }
        return optionBuffer.toString().substring(0, optionBuffer.length() - 1);
    }

    /**
     * Sets the string representation of the options in this widget.
     * See getOptions on string format used.
     * @param newOptions String representation of the options in this widget.
     */
    public void setOptions(String newOptions) {
        // A null or empty string keeps the current buttons; anything else replaces all of them.
        if (isNullOrEmpty(newOptions)) {
            return;
        }

        removeChildren();
        StringTokenizer tokenizer = new StringTokenizer(newOptions, ";");
        // Children are keyed "0", "1", ... in token order; tokens without '=' are skipped and take
        // no key number.
        int counter = 0; // used for key
        while (tokenizer.hasMoreTokens()) {
            String optionStr = tokenizer.nextToken();
            // The split is at the first '=', so "m=Male" gives value "m" and text "Male", and any
            // later '=' stays in the text.
            int ndx = optionStr.indexOf('=');
            if (ndx < 0) continue;

            FormField w = null;
            // The button kind follows the type at the time of this call, so setType must come
            // before setOptions.
            if (RADIO_TYPE.equals(type)) {
                w = new Radio(counter + "", optionStr.substring(ndx + 1));
            } else {
                w = new CheckBox(counter + "", optionStr.substring(ndx + 1));
            }
            counter++;
            w.setValue(optionStr.substring(0, ndx));
            addChild(w);
        }
    }

    /**
     * Checks if a string is null or empty.
     * @param s String to check
     * @return True if string is null or empty.
     */
    private boolean isNullOrEmpty(String s) {
        return (s == null || s.length() < 1);
    }

}
