/*
 * Keeps SignupForm's registration handling but supplies no default template.
 */
package kacang.services.security.ui;

public class SignupFormProcess extends SignupForm{
    public String getDefaultTemplate() {
        return null;
    }
}
