/*
 * Checks that PresenceService tracks a user through SecurityService login and logout on mock
 * sessions. setUp adds a fresh active user, login signs that user in on a given session, and
 * online scans the service's online users for the user's id. The tests cover an explicit logout
 * and a session ending through the listener stored in the session. They also cover a second login
 * marking the first session as kicked, which PresenceFilter then logs out, and an idle presence
 * being purged by synchronize.
 */
package test.kacang.services.presence;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;

import kacang.Application;
import kacang.model.DaoQuery;
import kacang.model.operator.OperatorEquals;
import kacang.runtime.filter.PresenceFilter;
import kacang.services.presence.Presence;
import kacang.services.presence.PresenceDao;
import kacang.services.presence.PresenceListener;
import kacang.services.presence.PresenceService;
import kacang.services.security.SecurityService;
import kacang.services.security.User;
import kacang.util.Encryption;
import kacang.util.JUnitTestCase;
import kacang.util.UuidGenerator;
import test.kacang.MockRequests;

/**
 * Logs users in and out through the security service, as the pages do, and checks who is online.
 */
public class TestPresence extends JUnitTestCase {
    private SecurityService security;
    private PresenceService presence;
    private User user;

    public void setUp() throws Exception {
        security = (SecurityService) Application.getInstance().getService(SecurityService.class);
        presence = (PresenceService) Application.getInstance().getService(PresenceService.class);
        user = new User();
        user.setId(UuidGenerator.getInstance().getUuid());
        // The username is "p" plus the first twelve characters of the UUID id, so each run gets a
        // new user.
        user.setUsername("p" + user.getId().substring(0, 12));
        // The stored password is the encrypted form, while login is given the plain "secret".
        user.setPassword(new Encryption().encrypt("secret"));
        user.setProperty("active", "1");
        security.addUser(user, true);
    }

    private HttpServletRequest login(HttpSession session) throws Exception {
        HttpServletRequest request = MockRequests.newRequest(session, new HashMap(), null);
        security.login(request, user.getUsername(), "secret");
        return request;
    }

    private boolean online() throws Exception {
        for (Iterator i = presence.getOnlineUsers().iterator(); i.hasNext();) {
            if (((User) i.next()).getId().equals(user.getId())) {
                return true;
            }
        }
        return false;
    }

    public void testLoginIsOnlineAndLogoutOffline() throws Exception {
        HttpSession session = MockRequests.newSession();
        login(session);
        assertTrue(online());
        // Each presence row is keyed by user id and session id, and a fresh login records it as
        // STATE_LOGGED.
        assertEquals(PresenceService.STATE_LOGGED, ((PresenceDao) presence.getDao()).selectPresence(user.getId(), session.getId()).getState());
        security.logout(user, session);
        assertFalse(online());
        assertNull(((PresenceDao) presence.getDao()).selectPresence(user.getId(), session.getId()));
    }

    public void testEndedSessionLogsOut() throws Exception {
        HttpSession session = MockRequests.newSession();
        login(session);
        PresenceListener listener = (PresenceListener) session.getAttribute(PresenceService.ATTRIBUTES_LISTENER_KEY);
        // Calls valueUnbound directly, as the container does when the session ends or the
        // attribute is removed. This takes the user offline and clears the current user from the
        // session.
        listener.valueUnbound(new HttpSessionBindingEvent(session, PresenceService.ATTRIBUTES_LISTENER_KEY));
        assertFalse(online());
        assertNull(session.getAttribute(SecurityService.SESSION_KEY_CURRENT_USER));
    }

    public void testSecondLoginKicksTheFirstSession() throws Exception {
        HttpSession first = MockRequests.newSession();
        HttpSession second = MockRequests.newSession();
        HttpServletRequest request = login(first);
        login(second);
        DaoQuery query = new DaoQuery().addProperty(new OperatorEquals("userId", user.getId(), "AND"));
        // One row of this user's presences is read, ordered by state, and it is the first session,
        // now marked STATE_KICK.
        Collection page = ((PresenceDao) presence.getDao()).selectPresence(query, 1, 1, "state", true);
        assertEquals(1, page.size());
        assertEquals(PresenceService.STATE_KICK, ((Presence) page.iterator().next()).getState());
        // A one-element array lets the anonymous FilterChain record that it was called, since a
        // captured local variable cannot be reassigned.
        final boolean[] chained = new boolean[1];
        PresenceFilter filter = new PresenceFilter();
        filter.init(null);
        filter.doFilter(request, MockRequests.newResponse(new HashMap()), new FilterChain() {
            public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse) {
                chained[0] = true;
            }
        });
        assertTrue(chained[0]);
        // The filter flags the kicked request and leaves it anonymous, while the second session
        // keeps the user. The user therefore stays online.
        assertEquals(Boolean.TRUE, request.getAttribute(PresenceFilter.ATTRIBUTE_KICK));
        assertEquals("anonymous", security.getCurrentUser(request).getId());
        assertEquals(user.getId(), ((User) second.getAttribute(SecurityService.SESSION_KEY_CURRENT_USER)).getId());
        assertTrue(online());
    }

    public void testIdleUserIsPurged() throws Exception {
        HttpSession session = MockRequests.newSession();
        login(session);
        // The timeout is in minutes, so with a timeout of 30 this stamp is 31 minutes old, just
        // past the limit.
        Date idle = new Date(System.currentTimeMillis() - (presence.getTimeoutLength() + 1) * 60000L);
        ((Presence) presence.getPresences().get(session.getId())).setTimestamp(idle);
        ((PresenceDao) presence.getDao()).updateTimestamp(idle, user.getId(), session.getId());
        presence.synchronize();
        presence.synchronize();
        assertFalse(online());
    }
}
