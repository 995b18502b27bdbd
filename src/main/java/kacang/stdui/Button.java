package kacang.stdui;

import kacang.ui.Event;
import kacang.ui.Forward;

/**
 * A submit button. It posts as "button*" and its absolute name, which Form uses to
 * find the button that was clicked.
 */
public class Button extends FormField {
    private String text;
    private String onClick;

    public Button() {
        super();
    }

    public Button(String name) {
        super(name);
    }

    public Button(String name, String text) {
        super(name);
        setText(text);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getOnClick() {
        return onClick;
    }

    public void setOnClick(String onClick) {
        this.onClick = onClick;
    }

    /**
     * A button keeps its value on submit.
     */
    public Forward onSubmit(Event evt) {
        return null;
    }

    public String getDefaultTemplate() {
        return "button";
    }
}
