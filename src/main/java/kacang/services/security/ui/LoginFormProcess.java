package kacang.services.security.ui;

/**
 * This form doesn't have any UI. Its only role is to handle the processing
 * of LoginForm.
 */
public class LoginFormProcess extends LoginForm {

    /**
     * This form doesn't have any UI.
     *
     * @return null
     */
    public String getDefaultTemplate() {
        return null;
    }
}
