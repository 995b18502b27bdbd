/*
 * Accepts a form field whose value parses as a double within optional inclusive bounds; a null
 * bound leaves that side unchecked.
 */
package kacang.stdui.validator;

import kacang.stdui.FormField;

/**
 * Validator which checks that the number contained in the FormField lies within the given range
 */
public class ValidatorRange extends Validator {
    private Double minimum;
    private Double maximum;

    public ValidatorRange() {
    }

    public ValidatorRange(String name) {
        super(name);
    }

    public ValidatorRange(String name, String text, Double min, Double max) {
        super(name);
        setText(text);
        setMinimum(min);
        setMaximum(max);
    }

    public boolean validate(FormField f) {
        try {
            boolean valid = true;
            // Non-numeric text such as "abc", or a null value, throws here and is reported as
            // invalid by the catch.
            Double len = Double.valueOf(f.getValue().toString());
            if (getMinimum() != null) {
                // Double.compareTo orders NaN above every other value, so the input "NaN" fails
                // any maximum but passes any minimum.
                valid = len.compareTo(getMinimum()) >= 0;
            }
            // Example: minimum 1.0 and maximum 10.0 accept "1", "5.5" and "10" but reject "0.99"
            // and "10.01".
            if (valid && getMaximum() != null) {
                valid = len.compareTo(getMaximum()) <= 0;
            }
            return valid;
        }
        catch (Exception ex) {
            return false;
        }
    }

    public Double getMinimum() {
        return minimum;
    }

    public void setMinimum(Double minimum) {
        this.minimum = minimum;
    }

    public Double getMaximum() {
        return maximum;
    }

    public void setMaximum(Double maximum) {
        this.maximum = maximum;
    }

}
