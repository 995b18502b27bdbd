/*
 * Keeps a name and a display text with no behaviour of its own, and its default template is
 * "label".
 */
package kacang.stdui;

import kacang.ui.Widget;

/**
 * A piece of text.
 */
public class Label extends Widget {
    private String text;

    public Label() {
        super();
    }

    public Label(String name) {
        super(name);
    }

    public Label(String name, String text) {
        super(name);
        // The text goes through setText, so a subclass override of setText applies here as well.
        setText(text);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDefaultTemplate() {
        return "label";
    }
}
