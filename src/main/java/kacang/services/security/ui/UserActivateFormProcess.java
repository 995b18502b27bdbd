/*
 * Keeps UserActivateForm's activation handling but supplies no default template.
 */
package kacang.services.security.ui;

public class UserActivateFormProcess extends UserActivateForm {    
    public String getDefaultTemplate() {
        return null;
    }
}
