package kacang.stdui.event;

import kacang.ui.Event;
import kacang.ui.Forward;

/**
 * Receives the submit and validation events of a form.
 */
public interface FormEventListener {

    public Forward onSubmit(Event evt);

    public Forward onValidate(Event evt);

    public Forward onValidationFailed(Event evt);
}
