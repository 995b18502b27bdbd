/*
 * Resets a user's password by e-mail over two requests. A request whose action parameter equals
 * DEFAULT_ACTION and carries an address looks up the user by email1. Without a matching qualifier,
 * it mails a link back to the same URL carrying a qualifier derived from the stored password and
 * the address. Opening that link supplies the matching qualifier, so a random password is
 * generated, mailed and stored, and the browser is redirected to the forward page. Error texts for
 * the template are kept in a map keyed by field name.
 */
package kacang.services.security.ui;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kacang.Application;
import kacang.model.DaoQuery;
import kacang.model.operator.OperatorEquals;
import kacang.services.security.SecurityService;
import kacang.services.security.User;
import kacang.ui.Event;
import kacang.ui.LightWeightWidget;
import kacang.util.Encryption;
import kacang.util.FileParser;
import kacang.util.Log;
import kacang.util.Mailer;

public abstract class ForgetPasswordForm extends LightWeightWidget {
    public final static String DEFAULT_URL = "login.jsp";
    public final static String DEFAULT_ATTRIBUTE_LABEL = "forgetPasswordForm";

    final public static String DEFAULT_ACTION = "Retrieve Password";
    private static final String DEFAULT_PASSWORD_PREFIX = "rdmpwd";

    /**
     * In onRequest, url falls back to DEFAULT_URL and forward to the request URI parsed by
     * FileParser; forward is the redirect target after each successful mail.
     */
    protected String url;
    protected String forward;
    /**
     * Created fresh in onRequest, so setMessageEntry needs onRequest or setMessage to have run
     * first.
     */
    protected Map message;

    /**
     * The widget stores itself as a request attribute at the end, so a second onRequest in the
     * same request finds it and does nothing, and the action runs at most once per request.
     */
    public void onRequest(Event event) {
        Object object = event.getRequest().getAttribute(DEFAULT_ATTRIBUTE_LABEL);
        if (object == null && !(object instanceof ForgetPasswordForm)) {
            message = new HashMap();

            if (forward == null || "".equals(forward)) {
                setForward(FileParser.getInstance().parseFile(event.getRequest().getRequestURI()));
            }

            if (getUrl() == null || "".equals(getUrl())) {
                setUrl(DEFAULT_URL);
            }

            if (event.getRequest().getParameter("action")!=null && DEFAULT_ACTION.equals(event.getRequest().getParameter("action"))) {
                processAction(event.getRequest(),event.getResponse());
            }

            event.getRequest().setAttribute(DEFAULT_ATTRIBUTE_LABEL, this);
        }
    }

    public void processAction(HttpServletRequest request, HttpServletResponse response){
        Application app = Application.getInstance();
        if (request.getParameter("forgetPasswordEmail")!=null && !"".equals(request.getParameter("forgetPasswordEmail"))) {
            Collection users = new ArrayList();
            SecurityService securityService= (SecurityService) Application.getInstance().getService(SecurityService.class);
            DaoQuery query = new DaoQuery();
            query.addProperty(new OperatorEquals("email1", request.getParameter("forgetPasswordEmail"), "AND"));
            try {
                // If the lookup fails, the generic passwordNotReset message is shown and nothing
                // else happens.
                users=securityService.getUsers(query,0,1,null,false);
            } catch (kacang.services.security.SecurityException e) {
                Log.getLog(ForgetPasswordForm.class).error(e);
                setMessageEntry("forgetPasswordEmail", app.getMessage("security.error.passwordNotReset", "Unable To Reset The Password"));
                return;
            }
            if (users.size()>0) {
                User u=(User)users.iterator().next(); // there is only one user in the collection
                String userId=u.getId();
                try {
                    // The user is reloaded by id; if that fails, the error is logged and the user
                    // returned by the query is used instead.
                    u=securityService.getUser(userId);
                } catch (kacang.services.security.SecurityException e) {
                    Log.getLog(ForgetPasswordForm.class).error(e);
                }
                // the password is reset only through the link mailed to the address, which holds
                // a digest of the stored password, so the link works once
                String qualifier = Encryption.encrypt(u.getPassword(), request.getParameter("forgetPasswordEmail"));
                // A first request has no qualifier, and a link made before the password last
                // changed carries an old one, so either case only mails a fresh link and
                // redirects; nothing is changed until a request returns the current qualifier.
                if (!qualifier.equals(request.getParameter("qualifier"))) {
                    if (sendConfirmation(request, qualifier)) {
                        try {
                            response.sendRedirect(response.encodeRedirectURL(getForward()));
                        } catch (Exception e) {
                            Log.getLog(ForgetPasswordForm.class).error(e);
                        }
                    } else
                        setMessageEntry("forgetPasswordEmail", app.getMessage("security.error.passwordNotReset", "Unable To Reset The Password"));
                    return;
                }
                String password;
                // 64 random bits, written in letters and digits
                password=new BigInteger(64, new SecureRandom()).toString(36);
                password=DEFAULT_PASSWORD_PREFIX+password;
                // weakpass holds the new password passed through Encryption.encrypt with the user
                // id, while the password field gets the instance encrypt of it.
                u.setProperty("weakpass",Encryption.encrypt(password,userId));

                Encryption encryption = new Encryption();
                u.setPassword(encryption.encrypt(password));

                try {
                    // the mail is queued first: a password that can't be mailed is not stored
                    if (!sendEmail(request, u, password)) {
                        throw new Exception("Unable to mail the new password of " + u.getUsername());
                    }
                    // If updateUser fails after the mail was sent, the mailed password never takes
                    // effect and the passwordNotReset message is shown.
                    securityService.updateUser(u);
                    response.sendRedirect(response.encodeRedirectURL(getForward()));
                } catch (Exception e) {
                    Log.getLog(ForgetPasswordForm.class).error(e);
                    setMessageEntry("forgetPasswordEmail", app.getMessage("security.error.passwordNotReset", "Unable To Reset The Password"));
                }
            } else
                setMessageEntry("forgetPasswordEmail", app.getMessage("security.error.emailNotFound", "Unable To Find A Matching Email Address"));
        } else
            setMessageEntry("forgetPasswordEmail", app.getMessage("security.error.emailRequired", "Please Enter Your Email Address"));
    }

    /**
     * Puts the new password and the username in the body and returns Mailer's result, which
     * processAction uses to decide whether to store the password.
     */
    protected boolean sendEmail(HttpServletRequest request, User u, String password) {
        Application app = Application.getInstance();
        String title = app.getMessage("security.message.forgetPasswordTitle", "Your Password For {0}", new Object[]{request.getServerName()});
        String msg = app.getMessage("security.message.forgetPasswordMessage", "Your password has been reset to {0}. Please log in using the username {1} and the stated password and change it from your profile.", new Object[]{password, u.getUsername()});
        return Mailer.sendEmail(null,false,null,request.getParameter("forgetPasswordEmail"), title, msg);
    }

    /**
     * Mails the link that resets the password of the address's user.
     */
    protected boolean sendConfirmation(HttpServletRequest request, String qualifier) {
        Application app = Application.getInstance();
        String email = request.getParameter("forgetPasswordEmail");
        String link;
        try {
            // The link points back at the current URL with the action and the address, so opening
            // it runs processAction again with the qualifier attached.
            link = request.getRequestURL() + "?action=" + URLEncoder.encode(DEFAULT_ACTION, "UTF-8") + "&forgetPasswordEmail=" + URLEncoder.encode(email, "UTF-8") + "&qualifier=" + qualifier;
        } catch (java.io.UnsupportedEncodingException e) {
            // UTF-8 is always supported by the Java platform, so this branch is not expected to
            // run.
            throw new RuntimeException(e.toString());
        }
        String title = app.getMessage("security.message.forgetPasswordTitle", "Your Password For {0}", new Object[]{request.getServerName()});
        String msg = app.getMessage("security.message.forgetPasswordConfirm", "A new password was asked for your account. To have it mailed to you, please open {0}", new Object[]{link});
        return Mailer.sendEmail(null,false,null,email, title, msg);
    }

    /**
     * Subclasses name the template that renders the form.
     */
    public abstract String getDefaultTemplate();

    public String getUrl(){
        return url;
    }

    public void setUrl(String url){
        this.url=url;
    }

    public String getForward(){
        return forward;
    }

    public void setForward(String forward){
        this.forward=forward;
    }

    public Map getMessage(){
        return message;
    }

    public void setMessage(Map message){
         this.message = message;
    }

    /**
     * The template reads these back through getMessageEntry; a key with no entry returns null.
     */
    public void setMessageEntry(String key, String value){
        this.message.put(key, value);
    }

    public String getMessageEntry(String key){
        return (String) this.message.get(key);
    }
}
