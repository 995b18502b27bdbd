/*
 * Logs out the current user of the request. It then writes a logout log entry, removes the
 * remember-me cookies and redirects to the forward path, which defaults to "index.jsp".
 */
package kacang.services.security.ui;

import java.io.IOException;
import java.util.Date;

import javax.servlet.http.Cookie;

import kacang.Application;
import kacang.services.security.SecurityService;
import kacang.services.security.User;
import kacang.ui.Event;
import kacang.ui.LightWeightWidget;
import kacang.util.Log;

public class Logout extends LightWeightWidget {
    public static final String DEFAULT_FORWARD = "index.jsp";

    public String forward;

    public void onRequest(Event evt) {
        SecurityService securityService = (SecurityService) Application.getInstance().getService(SecurityService.class);
        User user = securityService.getCurrentUser(evt.getRequest());
        securityService.logout(user, evt.getRequest().getSession());

        Log.getLog(getClass()).write(
                new Date(),
                null,
                user.getId(),
                "kacang.services.log.security.Logout",
                "User " +user.getName()+" logged out successfully",
                evt.getRequest().getRemoteAddr(),
                evt.getRequest().getSession().getId()
        );

        // The default is applied here rather than in a constructor, so a forward set earlier is
        // kept.
        if(forward == null || "".equals(forward)) {
            setForward(DEFAULT_FORWARD);
        }

        // Both cookies are sent with max age 0 so the browser deletes them.
        Cookie ck = new Cookie(SecurityService.COOKIE_UID, null);
        ck.setMaxAge(0);
        evt.getResponse().addCookie(ck);
        ck = new Cookie(SecurityService.COOKIE_QUALIFIER, null);
        ck.setMaxAge(0);
        evt.getResponse().addCookie(ck);
        try {
            // A failed redirect is only logged; the logout itself has already happened.
            evt.getResponse().sendRedirect(evt.getResponse().encodeRedirectURL(getForward()));
        }
        catch(IOException e) {
            Log.getLog(Logout.class).error(e);
        }
    }

    public String getDefaultTemplate() {
        return "";
    }

    public String getForward() {
        return forward;
    }

    public void setForward(String forward) {
        this.forward = forward;
    }
}
