/*
 * Form field rendered with the "hidden" template that keeps FormField's submit and validation.
 */
package kacang.stdui;

public class Hidden extends FormField {

    public Hidden() {
        super();
    }

    public Hidden(String name) {
        super(name);
    }

    public String getDefaultTemplate() {
        return "hidden";
    }
}
