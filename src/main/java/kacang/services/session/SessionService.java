package kacang.services.session;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import kacang.services.DefaultService;

/**
 * Keeps the application's live sessions by id, as SessionListener reports them. An ended
 * session's user is logged out by the PresenceListener that the login bound to it.
 */
public class SessionService extends DefaultService {
    private Map sessions = Collections.synchronizedMap(new HashMap());

    public void createSession(HttpSession session) {
        sessions.put(session.getId(), session);
    }

    public void removeSession(HttpSession session) {
        sessions.remove(session.getId());
    }
}
