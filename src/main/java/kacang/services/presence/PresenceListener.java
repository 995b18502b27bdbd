package kacang.services.presence;

import java.io.Serializable;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import kacang.Application;
import kacang.services.security.SecurityService;
import kacang.services.security.User;
import kacang.util.Log;

/**
 * Listens for when the listener is unbound from the HttpSession and logs the
 * user out through the SecurityService.
 */
public class PresenceListener implements HttpSessionBindingListener, Serializable {

    /**
     * Serializable so the listener can stay bound in a session the container serializes. The User
     * is held as a field.
     */
    private User user;

    /**
     * Constructor for the PresenceListener.
     *
     * @param user The User object.
     */
    public PresenceListener(User user) {
        this.user = user;
    }


    /**
     * Empty function.
     *
     * @param event The HttpSessionBindingEvent.
     * @see javax.servlet.http.HttpSessionBindingListener#valueBound(javax.servlet.http.HttpSessionBindingEvent)
     */
    public void valueBound(HttpSessionBindingEvent event) {
    }


    /**
     * When the listener is unbound from the HttpSession this method will be called.
     * If a user and a session are present, the User is logged out
     * through the SecurityService.
     *
     * @param event The HttpSessionBindingEvent.
     * @see javax.servlet.http.HttpSessionBindingListener#valueUnbound(javax.servlet.http.HttpSessionBindingEvent)
     */
    public void valueUnbound(HttpSessionBindingEvent event) {

        // Called by the container when the attribute is removed or the session is invalidated or
        // expires. With no user set, nothing happens.
        if (user != null) {

            Application application = Application.getInstance();
            SecurityService service = (SecurityService)application.getService(SecurityService.class);

            try {
                // Log out of session
                if (event != null) {
                    HttpSession session = event.getSession();
                    if (session != null) {
                        // Only SecurityException is caught and logged. Any other runtime exception
                        // from logout propagates to the container.
                        service.logout(user, session, false);
                    }
                }
            } catch (SecurityException e) {
                Log.getLog(PresenceListener.class).error(e);
            }
        }
    }

    /**
     * Getter for the User object
     *
     * @return The user.
     */
    public User getUser() {
        return user;
    }

    /**
     * Setter for the User object.
     *
     * @param user The User object to set.
     */
    public void setUser(User user) {
        this.user = user;
    }
}
