/*
 * A one-line text form field whose size and maxlength start at 0 and are stored as given; its
 * default template is "textfield".
 */
package kacang.stdui;

/**
 * A one-line text input, posted under its absolute name.
 */
public class TextField extends FormField {
    private int size;
    /**
     * Any int is accepted, and nothing here limits the posted value to this length.
     */
    private int maxlength;

    public TextField() {
        super();
    }

    public TextField(String name) {
        super(name);
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getMaxlength() {
        return maxlength;
    }

    public void setMaxlength(int maxlength) {
        this.maxlength = maxlength;
    }

    public String getDefaultTemplate() {
        return "textfield";
    }
}
