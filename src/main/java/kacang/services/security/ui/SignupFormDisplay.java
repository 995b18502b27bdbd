/*
 * Shows the signup form with the security/profile template; its empty processAction means a Submit
 * registers nobody.
 */
package kacang.services.security.ui;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SignupFormDisplay extends SignupForm {
    public String getDefaultTemplate() {
        return "security/profile";
    }

    public void processAction(HttpServletRequest request, HttpServletResponse response) {
    }
}
