/*
 * Email validator whose getWidget builds a new ValidatorEmail carrying this validator's text on
 * each call; PeanutInspector attaches it to the field.
 */
package kacang.peanut.model;

import kacang.stdui.validator.Validator;
import kacang.stdui.validator.ValidatorEmail;

public class PeanutPropertyValidatorEmail extends PeanutPropertyValidator
{
    public PeanutPropertyValidatorEmail()
    {
    }

    public PeanutPropertyValidatorEmail(String text)
    {
        setText(text);
    }

    public Validator getWidget()
    {
        return new ValidatorEmail("validatorEmail", getText());
    }
}
