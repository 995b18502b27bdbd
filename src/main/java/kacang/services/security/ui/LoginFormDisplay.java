package kacang.services.security.ui;

/**
 * This class can be used to render the login form
 *
 * Template Model:
 * <ul>
 * <li><b>message</b> - <code>Map</code>:
 *      Stores error message keyed by property, i.e. message.error would return an error
 * <li><b>url</b> - <code>String</code>:
 *      The URL of this login form
 * <li><b>forward</b> - <code>String</code>:
 *      The forward of this login form.
 * </ul>
 */
public class LoginFormDisplay extends LoginForm {

    /**
     * @return Default template (<code>DEFAULT_TEMPLATE</code>)
     */
    public String getDefaultTemplate() {
        return DEFAULT_TEMPLATE;
    }

}
