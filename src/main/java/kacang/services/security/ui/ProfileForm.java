/*
 * Lets a signed-in, non-anonymous user view and edit their own profile. onRequest handles the
 * request once and claims the shared "profileForm" request attribute. On a Submit it reads the
 * posted fields, runs processAction and then init, so the shown fields are reloaded from the
 * stored user and only the message map carries the outcome. processAction checks that the
 * username, and the email if one is given, are not held by another user. It then updates the
 * record under the same id and makes the updated user the session's current user.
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
import kacang.services.security.SecurityDao;
import kacang.services.security.SecurityService;
import kacang.services.security.User;
import kacang.ui.Event;
import kacang.ui.WidgetManager;
import kacang.util.FileParser;
import kacang.util.Log;

public abstract class ProfileForm extends BaseProfileForm {
    /**
     * Shared with SignupForm, so whichever of the two handles a request first claims it and the
     * other then skips.
     */
    public static final String DEFAULT_ATTRIBUTE_LABEL="profileForm";
    /**
     * Used by init when no url has been configured.
     */
    public static final String DEFAULT_URL="profile.jsp";


    public void onRequest(Event event) {
        SecurityService ss=(SecurityService)Application.getInstance().getService(SecurityService.class);
        User user=ss.getCurrentUser(event.getRequest());
        // Anonymous visitors get no form state at all: no forward, no init and no request
        // attribute.
        if ( !user.getId().equals(SecurityDao.ANONYMOUS_ID) )
        {
          // With no configured forward, a successful update redirects to the requested page as
          // parsed by FileParser.
          if (forward == null || "".equals(forward)) {
             setForward(FileParser.getInstance().parseFile(event.getRequest().getRequestURI()));
          }
          Object widget=event.getRequest().getAttribute(DEFAULT_ATTRIBUTE_LABEL);
          // Only the first form in the request proceeds; once a form has stored itself under the
          // attribute, any later one sees a non-null value and does nothing.
          if (widget==null && !(widget instanceof SignupForm)) {
            // A fresh message map for each request; processAction treats an empty map as passing
            // validation.
            setMessage( new HashMap() );
            if ((event.getRequest().getParameter("action")!=null) && ("Submit".equals(event.getRequest().getParameter("action")))  ) {
              initRequest(event.getRequest());
              processAction(event.getRequest(),event.getResponse());
            }
            // Runs after processAction, so after any Submit the fields hold stored values again,
            // with cleared passwords.
            init(event.getRequest());
            event.getRequest().setAttribute(DEFAULT_ATTRIBUTE_LABEL,this);
          }
        }
    }

    public void init(HttpServletRequest request) {
        SecurityService ss=(SecurityService)Application.getInstance().getService(SecurityService.class);
        User user=ss.getCurrentUser(request);
        try {
            // Reloads the user by id from the service instead of using the session copy, so the
            // fields show what is stored.
            user=ss.getUser(user.getId());
        } catch (kacang.services.security.SecurityException e) {
            throw new RuntimeException("Unable to retrieve user "+user.getId()+": "+e.toString());
        }
        setFirstName((String)user.getProperty("firstName"));
        setLastName((String)user.getProperty("lastName"));
        setEmail((String)user.getProperty("email1"));
        setAddress((String)user.getProperty("address"));
        setPostcode((String)user.getProperty("postcode"));
        setCity((String)user.getProperty("city"));
        setState((String)user.getProperty("state"));
        setCountry((String)user.getProperty("country")); 
        setTelOffice((String)user.getProperty("telOffice")); 
        setTelHome((String)user.getProperty("telHome")); 
        setTelMobile((String)user.getProperty("telMobile"));
        setFax((String)user.getProperty("fax"));
        setUsername(user.getUsername());
        // Password fields are never prefilled; an empty password on submit means keep the current
        // one.
        setPassword("");
        setConfirmPassword("");
        if (getUrl()==null || "".equals(getUrl())) {
          setUrl(DEFAULT_URL);
        }
    }

    public void processAction(HttpServletRequest request,  HttpServletResponse response){
        verifyRequiredFields();
       
        Application app=Application.getInstance();

        // Continues only if verifyRequiredFields added no messages.
        if (message.size() <= 0){
           try{
               SecurityService ss=(SecurityService)Application.getInstance().getService(SecurityService.class);
               DaoQuery query=new DaoQuery();
               User user=ss.getCurrentUser(request);
               query.addProperty(new OperatorEquals("username", getUsername(), "AND"));
               // Excludes the user's own record: if user u1, already named bob, submits bob again,
               // the only row named bob has id u1 and is filtered out, so the check passes. One
               // row is enough to prove a clash.
               query.addProperty(new OperatorEquals("id", user.getId(), "AND NOT"));
               Collection users=ss.getUsers(query, 0, 1, null, false);
               if (users.size()<=0) {
                   boolean addMe=false;
                   // A blank email skips the uniqueness check and is accepted.
                   if (getEmail()!=null && getEmail().trim().length()>0) {
                       query=new DaoQuery();
                       query.addProperty(new OperatorEquals("email1", getEmail(), "AND"));
                       query.addProperty(new OperatorEquals("id", user.getId(), "AND NOT"));
                       users=ss.getUsers(query, 0, 1, null, false);
                       if (users.size()<=0)
                           addMe=true;
                   }
                   else 
                       addMe=true;
                   if (addMe) {
                       // Uses the current user's id, so updateUser replaces the existing record.
                       User newUser = buildUser(user.getId());
                       // An empty password keeps the stored password and its weakpass value rather
                       // than saving an empty one.
                       if (getPassword().length()<=0) {
                           newUser.setPassword(user.getPassword());
                           newUser.setProperty("weakpass", user.getProperty("weakpass"));
                       }
                       // The activation state cannot be changed through the profile; it is copied
                       // from the current user.
                       newUser.setProperty("active",user.getProperty("active"));
                       // the language may have changed since the login: the stored one is kept
                       newUser.setProperty("locale", ss.getUser(user.getId()).getProperty("locale"));
                       ss.updateUser(newUser);
                       // the changed user becomes the current one, as in the locale form
                       request.getSession().setAttribute(SecurityService.SESSION_KEY_CURRENT_USER, newUser);
                       // The widget manager gets the same object, so both it and the session hold
                       // the updated user.
                       WidgetManager.getWidgetManager(request).setUser(newUser);
                       Log.getLog(getClass()).write(new Date(), null, user.getId(), 
				"kacang.services.log.security.UpdateProfile",
				"Personal profile updated by user "+user.getName(),
				request.getRemoteAddr(), request.getSession().getId());

                       // Redirects only on success; on a clash a message is set instead and the
                       // page renders again.
                       response.sendRedirect(response.encodeRedirectURL(getForward()));
                   }
                   else {
                       setMessageEntry("email",app.getMessage("security.error.emailInUse", "Email Address Already In Use"));
                   }
               }
               else {
                   setMessageEntry("username",app.getMessage("security.error.usernameInUse", "Username Already In Use"));
               }
           } catch (Exception e) {
               // Any failure, including a service error or a failed redirect, is only logged; no
               // message entry is added, so the form shows no error.
               Log.getLog(getClass()).error(e.toString(), e);
           }
        }
    }
}
