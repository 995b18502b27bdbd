/*
 * A multi-line text form field whose rows and cols default to 4 and 40 and are stored as given;
 * its default template is "textbox".
 */
package kacang.stdui;

/**
 * A text area of several lines, posted under its absolute name.
 */
public class TextBox extends FormField {
    private int rows = 4;
    private int cols = 40;

    public TextBox() {
        super();
    }

    public TextBox(String name) {
        super(name);
    }

    public TextBox(String name, String value) {
        super(name);
        // The initial text goes through the inherited setValue, so any handling done there also
        // applies to it.
        setValue(value);
    }

    public int getRows() {
        return rows;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public int getCols() {
        return cols;
    }

    public void setCols(int cols) {
        this.cols = cols;
    }

    public String getDefaultTemplate() {
        return "textbox";
    }
}
