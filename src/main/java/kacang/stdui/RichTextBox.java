package kacang.stdui;

/**
 * A text box whose value is HTML.
 */
public class RichTextBox extends TextBox {

    public RichTextBox() {
        super();
    }

    public RichTextBox(String name) {
        super(name);
    }

    public String getDefaultTemplate() {
        return "richtextbox";
    }
}
