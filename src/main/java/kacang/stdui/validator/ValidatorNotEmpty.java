/*
 * Passes a field whose value is either a non-empty collection or a non-null value whose text is
 * not blank.
 */
package kacang.stdui.validator;

import java.util.Collection;

import kacang.stdui.FormField;

/**
 * Fails a field whose value is null, blank or an empty list.
 */
public class ValidatorNotEmpty extends Validator {

    public ValidatorNotEmpty() {
    }

    public ValidatorNotEmpty(String name) {
        super(name);
    }

    public ValidatorNotEmpty(String name, String text) {
        super(name);
        setText(text);
    }

    public boolean validate(FormField field) {
        Object value = field.getValue();
        // A collection is checked by its size and not by its text, so a list of blank strings
        // passes, while a String of spaces fails after the trim below.
        if (value instanceof Collection) {
            return !((Collection) value).isEmpty();
        }
        return value != null && value.toString().trim().length() > 0;
    }
}
