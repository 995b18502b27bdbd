package kacang.services.security.ui;

/**
 * This form doesn't have any UI. Its only role is to handle the processing
 * of ForgetPasswordForm.
 */
public class ForgetPasswordFormProcess extends ForgetPasswordForm {

    /**
     * This class doesn't have any UI
     *
     * @return null
     */
    public String getDefaultTemplate() {
        return null;
    }
}
