/*
 * Passes a field whose trimmed value looks like an email address: exactly one @ with text before
 * it, and a dot inside the part after it.
 */
package kacang.stdui.validator;

import java.util.regex.Pattern;

import kacang.stdui.FormField;

/**
 * Fails a field whose value is not an email address.
 */
public class ValidatorEmail extends Validator {
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    public ValidatorEmail() {
    }

    public ValidatorEmail(String name) {
        super(name);
    }

    public ValidatorEmail(String name, String text) {
        super(name);
        setText(text);
    }

    public boolean validate(FormField field) {
        Object value = field.getValue();
        return value != null && EMAIL.matcher(value.toString().trim()).matches();
    }
}
