/*
 * Base for form-field checks. Subclasses implement validate, while the invalid flag and the error
 * text are kept separately, so getError returns the text only after setInvalid(true).
 */
package kacang.stdui.validator;

import kacang.stdui.FormField;
import kacang.ui.Widget;

/** A Widget which validates a FormField and returns a Boolean result
 */
public abstract class Validator extends Widget {
    private boolean invalid;
    private String text;
    
    /** Creates a new instance of Validator */
    public Validator()
    {
        super();
    }
    
    public Validator(String name)
    {
        super(name);
    }
    
    public String getText() {
        return text;
    }
    
    public void setText(String text) {
        this.text = text;
    }
    
    public String getError() {
        // An invalid validator whose text was never set yields null here, not an empty string.
        return isInvalid() ? getText() : "";
    }

    public abstract boolean validate(FormField f);
    
    public boolean isInvalid() {
        return invalid;
    }

    public void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    public String getDefaultTemplate() {
        return "validator";
    }
    
}
