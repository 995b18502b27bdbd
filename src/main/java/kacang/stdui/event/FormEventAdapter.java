package kacang.stdui.event;

import java.io.Serializable;

import kacang.ui.Event;
import kacang.ui.Forward;

/**
 * A form listener that does nothing, to be extended.
 */
public class FormEventAdapter implements FormEventListener, Serializable {

    public Forward onSubmit(Event evt) {
        return null;
    }

    public Forward onValidate(Event evt) {
        return null;
    }

    public Forward onValidationFailed(Event evt) {
        return null;
    }
}
