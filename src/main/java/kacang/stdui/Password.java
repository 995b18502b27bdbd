package kacang.stdui;

/**
 * A password textfield where user input on the browser is masked.
 */
public class Password extends TextField {

    /**
     * Creates this widget with no name and no parent.
     */
    public Password() {
    }

    /**
     * Creates this widget with the specified name, with no parent.
     * @param name This widget's name - should be unique within its parent's scope.
     */
    public Password(String name) {
        super(name);
    }

    /**
     * Only the template differs from TextField. Value handling and submission are inherited
     * unchanged.
     */
    public String getDefaultTemplate() {
        return "password";
    }
}
