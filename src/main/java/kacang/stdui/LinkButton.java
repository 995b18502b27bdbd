/*
 * A Link rendered with the "linkbutton" template; all other behaviour comes from Link.
 */
package kacang.stdui;

public class LinkButton extends Link {
    public LinkButton() {
    }

    public LinkButton(String name) {
        super(name);
    }

    public String getDefaultTemplate() {
        return "linkbutton";
    }
}
