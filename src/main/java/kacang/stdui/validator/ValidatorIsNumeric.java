/*
 * Passes a field when the trimmed text of its value parses as a Double.
 */
package kacang.stdui.validator;

import kacang.stdui.FormField;

/**
 * Fails a field whose value is not a number.
 */
public class ValidatorIsNumeric extends Validator {

    public ValidatorIsNumeric() {
    }

    public ValidatorIsNumeric(String name) {
        super(name);
    }

    public ValidatorIsNumeric(String name, String text) {
        super(name);
        setText(text);
    }

    public boolean validate(FormField field) {
        try {
            // Double.valueOf also accepts "1e3", "NaN" and "Infinity"; a null value throws on
            // toString and fails, just as a parse error does.
            Double.valueOf(field.getValue().toString().trim());
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }
}
