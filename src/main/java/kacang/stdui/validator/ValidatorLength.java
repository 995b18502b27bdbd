/*
 * Accepts a form field when the length of its value's string form falls within optional inclusive
 * bounds; a null bound leaves that side open.
 */
package kacang.stdui.validator;

import kacang.stdui.FormField;

/**
 * Validator which checks the length of the String contained in the FormField
 */
public class ValidatorLength extends Validator {
    private Integer minimum;
    private Integer maximum;

    public ValidatorLength() {
    }

    public ValidatorLength(String name) {
        super(name);
    }

    public ValidatorLength(String name, String text, Integer min, Integer max) {
        super(name);
        setText(text);
        setMinimum(min);
        setMaximum(max);
    }

    public boolean validate(FormField f) {
        try {
            boolean valid = true;
            // A null value makes toString throw, and the catch turns that into a failed
            // validation.
            Integer len = new Integer(f.getValue().toString().length());
            if (getMinimum() != null) {
                // Bounds are inclusive: with minimum 3 and maximum 5, lengths 3 to 5 pass while 2
                // and 6 fail.
                valid = len.compareTo(getMinimum()) >= 0;
            }
            // The maximum is checked only when the minimum passed, so a failed minimum is never
            // overwritten by a passing maximum.
            if (valid && getMaximum() != null) {
                valid = len.compareTo(getMaximum()) <= 0;
            }
            return valid;
        }
        catch (Exception ex) {
            return false;
        }
    }

    public Integer getMinimum() {
        return minimum;
    }

    public void setMinimum(Integer minimum) {
        this.minimum = minimum;
    }

    public Integer getMaximum() {
        return maximum;
    }

    public void setMaximum(Integer maximum) {
        this.maximum = maximum;
    }

}
