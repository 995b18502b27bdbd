/*
 * Renders account activation with the security/userActivate template, keeping UserActivateForm's
 * handling.
 */
package kacang.services.security.ui;

public class UserActivateFormDisplay extends UserActivateForm{
    public static final String DEFAULT_TEMPLATE="security/userActivate";

    public String getDefaultTemplate() {
        return DEFAULT_TEMPLATE;
    }
}
