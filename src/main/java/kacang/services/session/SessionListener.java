/*
 * Servlet session listener that passes each session creation and destruction on to the
 * application's SessionService, which is looked up again on every event.
 */
package kacang.services.session;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import kacang.Application;

public class SessionListener implements HttpSessionListener {

    public void sessionCreated(HttpSessionEvent event) {
        SessionService handler = getSessionHandler();
        handler.createSession(event.getSession());
    }

    public void sessionDestroyed(HttpSessionEvent event) {
        SessionService handler = getSessionHandler();
        handler.removeSession(event.getSession());
    }

    /**
     * Fetched from the Application registry on each call rather than kept in a field.
     */
    private SessionService getSessionHandler() {
        Application application = Application.getInstance();
        return (SessionService) application.getService(SessionService.class);
    }
}
