package kacang.stdui;

import kacang.ui.Event;
import kacang.ui.Forward;

/**
 * A radio button. The radios of a button group post under the group's absolute name,
 * so that one of them is checked.
 */
public class Radio extends CheckBox {

    public Radio() {
        super();
    }

    public Radio(String name) {
        super(name);
    }

    public Radio(String name, String text) {
        super(name, text);
    }

    /**
     * Gets the name the radio posts under: its button group's, else its own.
     */
    public String getInputName() {
        return getParent() instanceof ButtonGroup ? getParent().getAbsoluteName() : getAbsoluteName();
    }

    public Forward onSubmit(Event evt) {
        setChecked(getPostedValue().equals(evt.getRequest().getParameter(getInputName())));
        performValidation(evt);
        return null;
    }

    public String getDefaultTemplate() {
        return "radio";
    }
}
