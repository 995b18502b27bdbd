/*
 * Peanut property validator whose widget is a not-empty UI validator, named "validatorNotEmpty"
 * and carrying this validator's text.
 */
package kacang.peanut.model;

import kacang.stdui.validator.Validator;
import kacang.stdui.validator.ValidatorNotEmpty;

public class PeanutPropertyValidatorNotEmpty extends PeanutPropertyValidator {

    public PeanutPropertyValidatorNotEmpty() {
    }

    public PeanutPropertyValidatorNotEmpty(String text) {
        setText(text);
    }

    public Validator getWidget() {
        return new ValidatorNotEmpty("validatorNotEmpty", getText());
    }

}
