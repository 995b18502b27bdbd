package kacang.stdui;

import java.util.Collection;

/**
 * Text box whose completion options are exposed to the page through a JavaScript variable.
 */
public class AutoCompleteBox extends TextBox {

    private java.util.Collection options;
    private String sharedOptionsVarName;

    /**
     * Constructor
     */
    public AutoCompleteBox() {
    }

    /**
     * Constructor
     * @param name name of form field
     */
    public AutoCompleteBox(String name) {
        super(name);
    }

    /**
     * Constructor
     * @param name name of form field
     * @param value text value of form field
     */
    public AutoCompleteBox(String name, String value) {
        super(name, value);
    }

    public String getDefaultTemplate() {
        return "autoCompleteBox";
    }

    /**
     * Gets the JavaScript name for this auto-complete box.
     * @return JavaScript variable name holding the options
     */
    public String getOptionsVarName() {
        // For an absolute name "form.city" this gives "option_form_city".
        return "option_"+getAbsoluteNameForJavaScript();
    }

    /**
     * Gets the shared options variable name for JavaScript
     * @return Shared options variable name
     */
    public String getSharedOptionsVarName() {
        // Null unless set.
        return sharedOptionsVarName;
    }

    /**
     * Sets the shared options variable name for JavaScript
     * @param sharedOptionsVarName Shared options variable name
     */
    public void setSharedOptionsVarName(String sharedOptionsVarName) {
        this.sharedOptionsVarName = sharedOptionsVarName;
    }

    /**
     * <p>
     * Gets the auto-complete box's name to be used for JavaScript.
     * Dots in the name are replaced with underscores.
     * @return String Absolute widget name
     */
    public String getAbsoluteNameForJavaScript() {
        // A dot in a JavaScript name would read as property access, hence the underscores.
        return getAbsoluteName().replace(".".charAt(0), '_');
    }

    /**
     * @return the options
     */
    public java.util.Collection getOptions() {
        return options;
    }

    /**
     * @param options the options to set
     */
    public void setOptions(java.util.Collection options) {
        this.options = options;
    }
}
