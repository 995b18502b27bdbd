/*
 * Tracks which signed-in users are active on each HTTP request. It reads the current user from the
 * session and asks the presence service whether that user's session should be kicked. If so, it
 * logs the user out and marks the request; otherwise it records a fresh timestamp for the user and
 * session. Presence errors are only logged, and the request always goes on down the chain
 * afterwards.
 */
package kacang.runtime.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import kacang.Application;
import kacang.services.presence.Presence;
import kacang.services.presence.PresenceException;
import kacang.services.presence.PresenceService;
import kacang.services.security.SecurityDao;
import kacang.services.security.SecurityService;
import kacang.services.security.User;
import kacang.util.Log;

public class PresenceFilter implements Filter {

    /**
     * Request attribute set to Boolean.TRUE by doKickUser, so later code in the same request can
     * tell the user was logged out here.
     */
    public static final String ATTRIBUTE_KICK = "kickedByPresenceFilter";
    private FilterConfig filterConfig;
    private Log log;

    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;
        this.log = Log.getLog(PresenceFilter.class);
    }

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        PresenceService ps = (PresenceService) Application.getInstance().getService(PresenceService.class);
        // With no presence service registered, or with a non-HTTP request, the filter just passes
        // the request on.
        if (ps != null && servletRequest instanceof HttpServletRequest) {
            HttpServletRequest request = (HttpServletRequest) servletRequest;
            // request.getSession() creates a session when none exists, so this lookup always has a
            // session to read.
            User currentUser = (User) request.getSession().getAttribute(SecurityService.SESSION_KEY_CURRENT_USER);
            if (currentUser != null && !SecurityDao.ANONYMOUS_ID.equals(currentUser.getId())) {    //anonymous users are not tracked
                try {
                    if (ps.isKick(currentUser.getId(),request.getSession().getId())) {
                        doKickUser(request);
                    } else {
                        refreshTimestamp(currentUser,request);
                    }
                } catch (PresenceException e) {
                    Log.getLog(getClass()).error(e.getMessage() , e);
                }
            }
        }
        // Reached on every path, including right after a kick, so the rest of the chain runs even
        // for a user who was just logged out.
        filterChain.doFilter(servletRequest, servletResponse);
    }

    protected void refreshTimestamp(User user, HttpServletRequest request) {
        PresenceService ps = (PresenceService) Application.getInstance().getService(PresenceService.class);
        // The presence record is keyed by user id and session id; only these two fields are set
        // before the update.
        Presence pres = new Presence();
        pres.setUserId(user.getId());
        pres.setSessionId(request.getSession().getId());
        try {
            ps.updateTimestamp(pres);
            log.debug("Updated Timestamp For "+user.getUsername()+" At Session "+pres.getSessionId());
        } catch (PresenceException e) {
            // The failure is logged here and not rethrown, so the catch in doFilter never sees it.
            Log.getLog(PresenceFilter.class).error(e.getMessage() , e);
        }
    }

    protected void doKickUser(HttpServletRequest request) {
        SecurityService ss = (SecurityService) Application.getInstance().getService(SecurityService.class);
        // The user is fetched again through the security service instead of reusing the session
        // attribute read in doFilter.
        User user = ss.getCurrentUser(request);
        ss.logout(user,request.getSession());
        request.setAttribute(ATTRIBUTE_KICK,Boolean.TRUE);
        log.debug("Kicking User At Session "+request.getSession().getId());
    }

    public void destroy() {
    }
}
