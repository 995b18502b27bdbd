package kacang.peanut.model;

import java.io.Serializable;

import kacang.stdui.validator.Validator;

/**
 * Validates a Peanut property's field: each subclass gives the stdui validator that checks it,
 * with the text shown when the check fails.
 */
public abstract class PeanutPropertyValidator implements Serializable {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Gets a new validator for the property's field.
     */
    public abstract Validator getWidget();
}
