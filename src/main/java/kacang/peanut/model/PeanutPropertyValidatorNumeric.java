/*
 * Peanut property validator whose widget is a numeric-check UI validator, named
 * "validatorIsNumeric" and carrying this validator's text.
 */
package kacang.peanut.model;

import kacang.stdui.validator.Validator;
import kacang.stdui.validator.ValidatorIsNumeric;

public class PeanutPropertyValidatorNumeric extends PeanutPropertyValidator {

    public PeanutPropertyValidatorNumeric() {
    }

    public PeanutPropertyValidatorNumeric(String text) {
        setText(text);
    }

    public Validator getWidget() {
        return new ValidatorIsNumeric("validatorIsNumeric", getText());
    }

}
