/*
 * The shared logic of a login widget. On each request it resets its messages, takes a same-server
 * forward target from the request and, when the action parameter is "Login", checks the username
 * and password fields and logs the user in. A request attribute holds the first LoginForm that
 * processed the request. Any later form on the same request copies that form's messages instead of
 * attempting a second login. Subclasses choose only the template.
 */
package kacang.services.security.ui;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kacang.Application;
import kacang.services.security.SecurityService;
import kacang.services.security.User;
import kacang.ui.Event;
import kacang.ui.LightWeightWidget;
import kacang.util.Log;

public abstract class LoginForm extends LightWeightWidget {
    public static final String DEFAULT_TEMPLATE = "security/loginForm";
    public static final String DEFAULT_URL = "login.jsp";
    public static final String DEFAULT_ATTRIBUTE_LABEL = "loginForm";
    public static final String DEFAULT_ACTION = "Login";

    /**
     * The URL of this login page, the path to redirect to after login, and error messages keyed by
     * field name ("loginUsername", "loginPassword" or "error").
     */
    protected String url;
    protected String forward;
    protected Map message;

    /**
     * Must run before processAction, because it creates the message map that setMessageEntry
     * writes into.
     */
    public void onRequest(Event evt) {
        message = new HashMap();
        String forward = evt.getRequest().getParameter("forward");
        // only a path on this server is followed: no scheme and no host
        if(forward != null && forward.trim().length() > 0 && !forward.matches("(?s)\\s*([\\w+.-]*:|[/\\\\]{2}).*")) {
            this.forward = forward;
        }
        // Falls back to "login.jsp" when no URL was configured.
        if(getUrl() == null || "".equals(getUrl())) {
            setUrl(DEFAULT_URL);
        }
        if(evt.getRequest().getParameter("action") != null && DEFAULT_ACTION.equals(evt.getRequest().getParameter("action"))) {
            processAction(evt.getRequest(), evt.getResponse());
        }
    }

    /**
     * Validates the fields, logs in through the security service, sets or clears the remember-me
     * cookies, writes a login log entry and redirects. Errors are left in the message map for the
     * template.
     */
    public void processAction(HttpServletRequest request, HttpServletResponse response) {
        Object attribute = request.getAttribute(DEFAULT_ATTRIBUTE_LABEL);
        // The first form to see the request registers itself, so only one login attempt is made
        // per request.
        if(attribute == null || !(attribute instanceof LoginForm)) {
            request.setAttribute(DEFAULT_ATTRIBUTE_LABEL, this);
            Application app = Application.getInstance();
            if(request.getParameter("loginUsername") == null || "".equals(request.getParameter("loginUsername"))) {
                setMessageEntry("loginUsername", app.getMessage("security.error.usernameRequired", "Please Enter Your Username"));
            }
            if(request.getParameter("loginPassword") == null || "".equals(request.getParameter("loginPassword"))) {
                setMessageEntry("loginPassword", app.getMessage("security.error.passwordRequired","Please Enter Your Password"));
            }
            // The login is attempted only when both fields are filled, meaning no validation
            // message was added.
            if(getMessage().size() <= 0) {
                SecurityService securityService = (SecurityService) app.getService(SecurityService.class);
                try {
                    // A failed login is expected to throw; the outer catch turns it into the
                    // "error" message and no redirect happens.
                    securityService.login(request, request.getParameter("loginUsername"), request.getParameter("loginPassword"));

                    // Only the first user returned for the username is used for cookies and the
                    // log entry. If none is returned, the redirect still happens.
                    Collection users = securityService.getUsersByUsername(request.getParameter("loginUsername"));
                    if(users.size() > 0) {
                        User user = (User) users.iterator().next();
                        Cookie ck;

                        if(request.getParameter("rememberPassword") != null) {
                            ck = new Cookie(SecurityService.COOKIE_UID, user.getId());
                            // 60*60*24*365 = 31,536,000 seconds, so the cookie lasts one year.
                            ck.setMaxAge(60*60*24*365);
                            response.addCookie(ck);

                            ck = new Cookie(SecurityService.COOKIE_QUALIFIER, user.getPassword());
                            ck.setMaxAge(60*60*24*365);
                            // kept from scripts, and from plain http when the login came over https
                            ck.setHttpOnly(true);
                            ck.setSecure(request.isSecure());
                            response.addCookie(ck);

                        }
                        else {
                            // Without "rememberPassword", both cookies are sent with max age 0 so
                            // the browser drops any earlier ones.
                            ck = new Cookie(SecurityService.COOKIE_UID, null);
                            ck.setMaxAge(0);
                            response.addCookie(ck);

                            ck = new Cookie(SecurityService.COOKIE_QUALIFIER, null);
                            ck.setMaxAge(0);
                            response.addCookie(ck);

                        }
                        Log.getLog(getClass()).write(
                                new Date(),
                                null,
                                user.getId(),
                                "kacang.services.log.security.Login",
                                "User " +user.getName()+" logged in successful",
                                request.getRemoteAddr(),
                                request.getSession().getId()
                        );
                    }

                    // With no forward set, the user is sent back to the current URL with its query
                    // string, so the page reloads as a logged-in user.
                    try {
                        String fwd = getForward();
                        if(fwd == null || "".equals(fwd)) {
                            fwd = request.getRequestURL().toString();
                            if(request.getQueryString() != null) {
                                fwd += "?" + request.getQueryString();
                            }
                        }

                        response.sendRedirect(response.encodeRedirectURL(fwd));
                    }
                    catch(Exception e) {
                        // do nothing
                    }
                }
                catch(Exception e) {
                    Log.getLog(LoginFormProcess.class).error(e);
                    setMessageEntry("error", app.getMessage("security.message.loginInvalid","Incorrect Login/Password. Unable To Log In."));
                }
            }
        }
        else {
            // A later form on the same request shares the first form's message map, so both show
            // the same errors.
            setMessage(((LoginForm) attribute).getMessage());
        }
    }

    public abstract String getDefaultTemplate();

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getForward() {
        return forward;
    }

    public void setForward(String forward) {
        this.forward = forward;
    }

    public Map getMessage() {
        return message;
    }

    public void setMessage(Map message) {
        this.message = message;
    }

    /**
     * Throws if called before onRequest has created the message map.
     */
    public void setMessageEntry(String name, String value) {
        message.put(name, value);
    }

    public String getMessageEntry(String name) {
        return (String) message.get(name);
    }
}
