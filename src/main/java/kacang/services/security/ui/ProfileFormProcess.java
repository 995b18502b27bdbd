/*
 * Keeps ProfileForm's update handling but supplies no default template.
 */
package kacang.services.security.ui;

public class ProfileFormProcess extends ProfileForm{
    public String getDefaultTemplate() {
        return null;
    }
}
