/*
 * Registers a new user from the posted form. onRequest reads the submitted fields through init
 * before processAction, so validation sees them. It also claims the request attribute it shares
 * with ProfileForm. processAction adds password checks to verifyRequiredFields and rejects a
 * username, or a non-blank email, that is already in use. It then creates the user under a fresh
 * UUID and joins it to the configured default group. Depending on the active flag, the new user is
 * logged in or mailed an activation link built with UserActivateForm's qualifier.
 */
package kacang.services.security.ui;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kacang.Application;
import kacang.model.DaoQuery;
import kacang.model.operator.OperatorEquals;
import kacang.services.security.Group;
import kacang.services.security.SecurityDao;
import kacang.services.security.SecurityService;
import kacang.services.security.User;
import kacang.ui.Event;
import kacang.util.Encryption;
import kacang.util.FileParser;
import kacang.util.Log;
import kacang.util.Mailer;
import kacang.util.UuidGenerator;

/**
 * Validates and creates a new user in the security service and assigns it to the default group.
 * <p/>
 * A User will also be logged in if the default-state is "1" -- active; otherwise an activation
 * email is sent.
 * <p/>
 * Configuration parameters:
 * services.security.default-state = 1 (0 or 1) If 0 the user will not be logged in until the
 * account is marked as active 1.
 * <p/>
 * services.security.default-group = some name (Any valid group name) The user will be added to it.
 */

public abstract class SignupForm extends BaseProfileForm {


    /**
     * The same label as ProfileForm, so only one of the two forms handles a given request.
     */
    public static final String DEFAULT_ATTRIBUTE_LABEL = "profileForm";
    public static final String DEFAULT_URL = "signup.jsp";

    public void onRequest(Event event) {
        // Without a configured forward, a successful signup redirects to the requested page as
        // parsed by FileParser.
        if (forward == null || "".equals(forward)) {
            setForward(FileParser.getInstance().parseFile(event.getRequest().getRequestURI()));
        }
        Object widget = event.getRequest().getAttribute(DEFAULT_ATTRIBUTE_LABEL);
        if (widget == null && !(widget instanceof SignupForm)) {
            setMessage(new HashMap());
            // init reads the request before processAction runs, so validation works on the posted
            // values.
            init(event.getRequest());
            if ((event.getRequest().getParameter("action") != null) && ("Submit".equals(event.getRequest().getParameter("action")))) {
                processAction(event.getRequest(), event.getResponse());
            }
            event.getRequest().setAttribute(DEFAULT_ATTRIBUTE_LABEL, this);
        }
    }

    /**
     * Initializes the data objects required to display the form and buttons
     *
     * @param request
     */
    public void init(HttpServletRequest request) {
        initRequest(request);
        if (getUrl() == null || "".equals(getUrl())) {
            setUrl(DEFAULT_URL);
        }
    }

    /**
     * Validates the submitted form and registers the new user
     *
     * @param request
     * @param response
     */
    public void processAction(HttpServletRequest request, HttpServletResponse response) {
        verifyRequiredFields();
        Application app = Application.getInstance();
        

        // Unlike the profile form, an empty password is an error here; both checks add to the same
        // message map.
        if ((getPassword() == null) || ("".equals(getPassword()))) {
            setMessageEntry("password", app.getMessage("security.error.passwordRequired", "Please Enter Your Password"));
        }
        if ((getConfirmPassword() == null) || ("".equals(getConfirmPassword()))) {
            setMessageEntry("confirmPassword", app.getMessage("security.error.passwordConfirm", "Please Confirm Your Password"));
        }

        if (message.size() <= 0) {
            SecurityService ss = (SecurityService) app.getService(SecurityService.class);
            try {
                DaoQuery query = new DaoQuery();
                query.addProperty(new OperatorEquals("username", getUsername(), "AND"));
                // No id is excluded because the user does not exist yet; any match means the name
                // is taken.
                Collection users = ss.getUsers(query, 0, 1, null, false);
                if (users.size() <= 0) {
                    // With a blank email, users still holds the empty username result, so the
                    // check below passes without an email lookup.
                    if (getEmail() != null && getEmail().trim().length() > 0) {
                        query = new DaoQuery();
                        query.addProperty(new OperatorEquals("email1", getEmail(), "AND"));
                        users = ss.getUsers(query, 0, 1, null, false);
                    }
                    if (users.size() <= 0) {
                        // The id must exist before the next line, which encrypts the password
                        // keyed by that id.
                        User user = buildUser(UuidGenerator.getInstance().getUuid());
                        user.setProperty("weakpass", Encryption.encrypt(getPassword(), user.getId()));
                        query = new DaoQuery();
                        query.addProperty(new OperatorEquals("groupName", app.getProperty(SecurityDao.PROPERTY_DEFAULT_GROUP), "AND"));
                        users = ss.getGroups(query, 0, 1, null, false);
                        // If no group matches the configured name, next() throws
                        // NoSuchElementException before addUser, so nothing is stored and the
                        // exception is only logged.
                        Group g = (Group) users.iterator().next();
                        // The configured default state, for example "1" for active; any other
                        // value, including an unset property, leads to the activation email below.
                        user.setProperty("active", app.getProperty("services.security.default-state"));
                        ss.addUser(user, true);
                        // Runs after addUser, so the group is assigned to a user that has already
                        // been stored.
                        ss.assignGroups(user.getId(), new String[]{g.getId()});
                        Log.getLog(getClass()).write(new Date(), user.getId(), user.getId(),
                                "kacang.services.log.security.Register",
                                "User " + user.getName() + " registered successfully",
                                request.getRemoteAddr(), request.getSession().getId());
                        if (!"1".equals(user.getProperty("active"))) {
                            sendEmail(request, user);
                        } else {
                            // Logs in with the plain password from the form, not the encrypted
                            // weakpass.
                            ss.login(request, user.getUsername(), getPassword());
                        }
                        // Redirects in both cases; an inactive user is not logged in here.
                        response.sendRedirect(response.encodeRedirectURL(getForward()));
                    } else {
                        setMessageEntry("email", app.getMessage("security.error.emailInUse", "Email Address Already In Use. Please Specify Another"));
                    }
                } else {
                    setMessageEntry("username", app.getMessage("security.error.usernameInUse", "Username Already In Use. Please Specify Another"));
                }
            } catch (Exception e) {
                // Failures are only logged; if addUser succeeded before a later error, the user
                // stays stored and no redirect is sent.
                Log.getLog(getClass()).error(e.toString(), e);
            }
        }
    }

    /**
     * Sends email a registering user requesting activation of the account
     *
     * @param request
     * @param user
     */
    protected void sendEmail(HttpServletRequest request, User user) {
        Application app = Application.getInstance();
        // An absolute link to the activation page, built from the host, port and context path of
        // the current request, so it uses the address the user signed up through.
        String url = "http://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath() + "/cms/userActivate.jsp";
        // uid and qualifier are the two parameters UserActivateForm reads; it recomputes the
        // qualifier from the stored password and id, and the two must match.
        String link = url + "?uid=" + user.getId() + "&qualifier=" + UserActivateForm.getQualifier(user);
        // Placeholder {0} takes the server name and {1} takes the link.
        String message = app.getMessage("security.message.signupMessage", "Thank you for your registration to {0}. Please click <a href=\"{1}\">here</a> to activate your account.", new Object[]{request.getServerName(), link});
        // Sent to the user's email1 address, the same property checked for uniqueness during
        // signup.
        Mailer.sendEmail(null, true, null, (String) user.getProperty("email1"), app.getMessage("security.message.signupTitle", "Registration Activation"), message);
    }
}
