package kacang.stdui.validator;

import java.text.SimpleDateFormat;
import java.util.Locale;

import kacang.Application;
import kacang.stdui.FormField;

/**
 * Validator that tests whether the string contained in the FormField can be parsed as a Date.
 * The default pattern is therefore the current locale.
 * If there is a pattern specified, the parse pattern will be the pattern specified. 
 */
public class ValidatorIsDate extends Validator {
    private String pattern;
    
    public ValidatorIsDate() {
    }

    public ValidatorIsDate(String name) {
        super(name);
    }

    public ValidatorIsDate(String name, String text, String pattern) {
        super(name);
        setText(text);
        setPattern(pattern);
    }
    
    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public boolean validate(FormField formField) {
        try {
            // A blank pattern counts as none and falls through to the default format.
            if (pattern != null && pattern.trim().length() != 0) {
                Locale defaultLocale = Application.getInstance().getLocale();
                SimpleDateFormat format = new SimpleDateFormat(pattern, defaultLocale);
                // Only the start of the string has to match, and parsing is lenient by default, so
                // trailing text or an out-of-range field such as month 13 still passes.
                format.parse(formField.getValue().toString());
            }
            else {
                // Uses the short pattern of the JVM default locale, not the application locale
                // used above.
                SimpleDateFormat format = new SimpleDateFormat();
                format.parse(formField.getValue().toString());
            }
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
}
