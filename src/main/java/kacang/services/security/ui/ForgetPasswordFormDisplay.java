/*
 * Concrete reset form that renders with the security/forgetPasswordForm template.
 */
package kacang.services.security.ui;

public class ForgetPasswordFormDisplay extends ForgetPasswordForm{
    final public static String DEFAULT_TEMPLATE = "security/forgetPasswordForm";

    public ForgetPasswordFormDisplay(){

    }

    public String getDefaultTemplate() {
        return DEFAULT_TEMPLATE;
    }

}
