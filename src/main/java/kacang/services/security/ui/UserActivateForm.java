/*
 * Activates an account from the link mailed at signup. onRequest reads uid and qualifier and looks
 * the user up by id. It accepts the link only if the qualifier equals one recomputed from the
 * stored password and id, and then keeps the matched user for the template. When the action
 * parameter is Activate, it sets the user's active property to "1", stores the user and redirects
 * the browser to the forward page.
 */
package kacang.services.security.ui;

import java.util.Collection;

import kacang.Application;
import kacang.model.DaoQuery;
import kacang.model.operator.OperatorEquals;
import kacang.services.security.SecurityService;
import kacang.services.security.User;
import kacang.ui.Event;
import kacang.ui.LightWeightWidget;
import kacang.util.Encryption;
import kacang.util.Log;

public abstract class UserActivateForm extends LightWeightWidget {
    public static final String DEFAULT_ATTRIBUTE_LABEL="userActivateForm";
    public static final String DEFAULT_URL="userActivate.jsp";
    public static final String DEFAULT_FORWARD="index.jsp";
    public static final String DEFAULT_ACTION="Activate";

    /**
     * Set only when the link checks out; reset to null at the start of each handled request.
     */
    private User user;
    private String forward;
    private String url;
    private String userId;
    private String qualifier;

    public void onRequest(Event event) {
        if (forward == null || "".equals(forward)) {
          setForward(DEFAULT_FORWARD);
        }
        if (url == null || "".equals(url)) {
          setUrl(DEFAULT_URL);
        }

        Object form = event.getRequest().getAttribute(DEFAULT_ATTRIBUTE_LABEL);

        // Only the first activation form in a request proceeds; the attribute is set below only
        // when both parameters were present.
        if (form == null && !(form instanceof UserActivateForm)) {
          setUser(null);
          setUserId(event.getRequest().getParameter("uid"));
          setQualifier(event.getRequest().getParameter("qualifier"));
          // Both uid and qualifier must be non-empty; otherwise nothing is looked up or logged.
          if ((getUserId()!=null && !"".equals(getUserId())) && (getQualifier()!=null && !"".equals(getQualifier()))) {
            SecurityService service=(SecurityService)Application.getInstance().getService(SecurityService.class);
            Collection users=null;
            DaoQuery query=new DaoQuery();
            query.addProperty(new OperatorEquals("id",userId,"AND"));
            try{
                // A lookup failure is logged and leaves users null, which falls through to the
                // error log below.
                users=service.getUsers(query,0,1,null,false);
            } catch (kacang.services.security.SecurityException e) {
                Log.getLog(getClass()).error(e);
            }
            // The qualifier changes whenever the stored password does, so a link made before a
            // password change no longer matches.
            if (users!=null && users.size()>0 && qualifier.equals(getQualifier((User) users.iterator().next()))) {
              setUser((User)users.iterator().next());
              // Without action=Activate the user is only set for display and nothing is stored.
              if (event.getRequest().getParameter("action")!=null && DEFAULT_ACTION.equals(event.getRequest().getParameter("action"))) {
                user.setProperty("active","1");
                try{
                    service.updateUser(user);
                   // The redirect happens only after updateUser succeeds; a failure of either call
                   // is logged.
                   event.getResponse().sendRedirect(event.getResponse().encodeRedirectURL(getForward()));
                } catch (Exception e) {
                    Log.getLog(getClass()).error(e);
                }
              }
            }
            else {
              Log.getLog(getClass()).error("Unable to activate user "+userId);
            }
            event.getRequest().setAttribute(DEFAULT_ATTRIBUTE_LABEL,this);
          }
        }
    }
    
    public abstract String getDefaultTemplate();

    /**
     * Gets the qualifier of a user's activation link: the stored password's digest keyed with
     * the id, so the link carries neither the password nor its digest.
     */
    public static String getQualifier(User user) {
        return Encryption.encrypt(user.getPassword(), user.getId());
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getForward() {
        return forward;
    }

    public void setForward(String forward) {
        this.forward = forward;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getQualifier() {
        return qualifier;
    }

    public void setQualifier(String qualifier) {
        this.qualifier = qualifier;
    }
}
