/*
 * Runs SecurityDao's reads and writes as a service, reporting DaoExceptions as SecurityException
 * in most methods, and manages the logged-in user of HTTP sessions. getCurrentUser looks first in
 * the session, then at the remember-me cookies, and finally falls back to the anonymous user;
 * login checks the password digest and the active flag before calling enter. enter binds a
 * PresenceListener, records the presence and then calls setCurrentUser, which updates the session
 * attribute and the session's WidgetManager and drops cached page-configuration flags. logout
 * reverses this, with or without resetting the session. Permission checks count a principal's
 * direct grants plus those of its active groups.
 */
package kacang.services.security;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import kacang.Application;
import kacang.model.DaoException;
import kacang.model.DaoQuery;
import kacang.runtime.filter.RuntimeFilter;
import kacang.services.DefaultService;
import kacang.services.presence.PresenceException;
import kacang.services.presence.PresenceListener;
import kacang.services.presence.PresenceService;
import kacang.ui.WidgetManager;
import kacang.util.Encryption;
import kacang.util.Log;

/**
 * Users, groups, permissions and logins. The user of a session is kept in its
 * attribute "currentUser" and in its WidgetManager.
 */
public class SecurityService extends DefaultService {
    public static final String SESSION_KEY_CURRENT_USER = "currentUser";
    /**
     * Cookie read by getCookieUser: its value is taken as a user id.
     */
    public static final String COOKIE_UID = "kacang.services.security.User.uid";
    /**
     * Cookie read by getCookieUser: its value must equal that user's stored password digest.
     */
    public static final String COOKIE_QUALIFIER = "kacang.services.security.User.qualifier";

    protected SecurityDao getSecurityDao() {
        return (SecurityDao) getDao();
    }

    /**
     * Gets the user of the request's session, else the user that the remember-me
     * cookies name, else the anonymous user. Never null.
     */
    public User getCurrentUser(HttpServletRequest request) {
        // getSession(false) keeps anonymous visitors from getting a session just by being looked
        // up; a session is created only when enter runs for a cookie user.
        HttpSession session = request.getSession(false);
        User user = session != null ? (User) session.getAttribute(SESSION_KEY_CURRENT_USER) : null;
        if (user == null) {
            user = getCookieUser(request);
            if (user != null) {
                // Storing the cookie user in the session means later requests find it there
                // without reading the cookies or the database again.
                enter(request, user);
            }
        }
        // The anonymous user is not put in the session, so each request from an anonymous visitor
        // reads its row again.
        return user != null ? user : getAnonymousUser();
    }

    protected User getCookieUser(HttpServletRequest request) {
        String uid = null;
        String qualifier = null;
        Cookie[] cookies = request.getCookies();
        // When a cookie name appears more than once, the last one in the array wins.
        for (int i = 0; cookies != null && i < cookies.length; i++) {
            if (COOKIE_UID.equals(cookies[i].getName())) {
                uid = cookies[i].getValue();
            }
            else if (COOKIE_QUALIFIER.equals(cookies[i].getName())) {
                qualifier = cookies[i].getValue();
            }
        }
        // Both cookies are needed; either one alone gives no user.
        if (uid == null || qualifier == null) {
            return null;
        }
        try {
            User user = getSecurityDao().selectUser(uid);
            // The qualifier must equal the stored digest exactly, so changing a user's password
            // invalidates the old cookies; an inactive user is also refused.
            if (user != null && qualifier.equals(user.getPassword()) && "1".equals(user.getProperty("active"))) {
                return user;
            }
        }
        catch (DaoException e) {
            // A read failure is logged and treated like a missing cookie, so the caller falls back
            // to the anonymous user.
            Log.getLog(getClass()).error("Error reading user " + uid, e);
        }
        return null;
    }

    /**
     * Falls back to an unsaved User with only an id and a username when the row is missing or
     * cannot be read, so getCurrentUser never returns null.
     */
    protected User getAnonymousUser() {
        try {
            User user = getSecurityDao().selectUser(SecurityDao.ANONYMOUS_ID);
            if (user != null) {
                return user;
            }
        }
        catch (DaoException e) {
            Log.getLog(getClass()).error("Error reading the anonymous user", e);
        }
        User user = new User();
        user.setId(SecurityDao.ANONYMOUS_ID);
        user.setUsername(SecurityDao.ANONYMOUS_ID);
        return user;
    }

    protected void setCurrentUser(HttpSession session, User user) {
        session.setAttribute(SESSION_KEY_CURRENT_USER, user);
        // Keeps the WidgetManager's user in step with the session attribute; a session without a
        // WidgetManager is simply skipped.
        WidgetManager wm = (WidgetManager) session.getAttribute(WidgetManager.SESSION_KEY_WIDGET_MANAGER);
        if (wm != null) {
            wm.setUser(user);
        }
        // the pages' widgets were built for the previous user's permissions: have them parsed again
        Collection names = Collections.list(session.getAttributeNames());
        for (Iterator i = names.iterator(); i.hasNext();) {
            String name = (String) i.next();
            // Matches by prefix, so every attribute whose name begins with that key is removed,
            // not only one equal to it.
            if (name.startsWith(RuntimeFilter.SESSION_KEY_CONFIG_MODIFIED)) {
                session.removeAttribute(name);
            }
        }
    }

    /**
     * Logs a user in for the whole session, when the password matches and the user is active.
     */
    public User login(HttpServletRequest request, String username, String password) throws SecurityException {
        User user = null;
        try {
            // Takes the first match; usernames are unique in security_user, so there is at most
            // one.
            Collection users = getSecurityDao().selectUsersByUsername(username);
            if (users.size() > 0) {
                user = (User) users.iterator().next();
            }
        }
        catch (DaoException e) {
            // A database failure gets its own message and keeps the cause, so it is not mistaken
            // for bad credentials.
            throw new SecurityException("Error logging in " + username, e);
        }
        // Compares the digest of the given password with the stored digest. An unknown user, a
        // wrong password, a null password or a user with no stored password all give the same
        // message; the seeded anonymous user has no password and so can never log in.
        if (user == null || password == null || user.getPassword() == null || !user.getPassword().equals(new Encryption().encrypt(password))) {
            throw new SecurityException("Invalid username or password");
        }
        // The active flag is checked only after the password matches, so this message goes only to
        // someone who gave the correct password.
        if (!"1".equals(user.getProperty("active"))) {
            throw new SecurityException("User " + username + " is not active");
        }
        enter(request, user);
        return user;
    }

    /**
     * Makes the user the session's current one and records its presence. The listener is
     * bound first: it unbinds the session's earlier listener, which logs that user out, and
     * it logs this user out when the session ends.
     */
    protected void enter(HttpServletRequest request, User user) {
        // Creates the session when the request has none, as in a first request that carries
        // remember-me cookies.
        HttpSession session = request.getSession(true);
        session.setAttribute(PresenceService.ATTRIBUTES_LISTENER_KEY, new PresenceListener(user));
        PresenceService presenceService = (PresenceService) Application.getInstance().getService(PresenceService.class);
        // The presence service may not be registered; logins then proceed without recording
        // presence.
        if (presenceService != null) {
            try {
                presenceService.login(user, request);
            }
            catch (PresenceException e) {
                // A presence failure is logged but not thrown, so the login still succeeds.
                Log.getLog(getClass()).error("Error recording the presence of " + user.getUsername(), e);
            }
        }
        // Called last, after the listener and the presence record are in place.
        setCurrentUser(session, user);
    }

    public void logout(User user, HttpSession session) {
        // The one-argument form always resets the session.
        logout(user, session, true);
    }

    /**
     * Logs the session's user out, and out of presence. With resetSession, the session's
     * PresenceListener is unbound and the session goes on with the anonymous user, so that
     * the remember-me cookies the request still carries do not log it back in; without, as
     * when the session ends, its user is only removed.
     */
    public void logout(User user, HttpSession session, boolean resetSession) {
        PresenceService presenceService = (PresenceService) Application.getInstance().getService(PresenceService.class);
        // With a null user, presence is left alone, but the session is still reset below.
        if (presenceService != null && user != null) {
            try {
                presenceService.logout(user, session);
            }
            catch (PresenceException e) {
                Log.getLog(getClass()).error("Error removing the presence of " + user.getUsername(), e);
            }
        }
        // Once the session has been invalidated, these calls throw IllegalStateException, which is
        // caught below; the presence logout above has already run by then.
        try {
            if (resetSession) {
                session.removeAttribute(PresenceService.ATTRIBUTES_LISTENER_KEY);
            }
            // Going through setCurrentUser also updates the WidgetManager and drops the cached
            // configuration flags, so pages are rebuilt for the anonymous user's permissions.
            setCurrentUser(session, getAnonymousUser());
            if (!resetSession) {
                // Without a reset, the attribute just set is removed again, leaving the session
                // with no current user while its WidgetManager holds the anonymous user.
                session.removeAttribute(SESSION_KEY_CURRENT_USER);
            }
        }
        catch (IllegalStateException e) {
            // the session has already ended
        }
    }

    public boolean hasPermission(String principalId, String permissionId, String moduleId, String objectId) throws SecurityException {
        try {
            // True when at least one matching grant exists; principalId may be a user id or a
            // group id.
            return getSecurityDao().countPermissions(principalId, permissionId, moduleId, objectId) > 0;
        }
        catch (DaoException e) {
            throw new SecurityException("Error checking permission " + permissionId, e);
        }
    }

    public User getUser(String id) throws SecurityException {
        User user;
        try {
            user = getSecurityDao().selectUser(id);
        }
        catch (DaoException e) {
            throw new SecurityException("Error reading user " + id, e);
        }
        if (user == null) {
            // Throws instead of returning null, unlike the DAO's selectUser.
            throw new SecurityException("User " + id + " not found");
        }
        return user;
    }

    public Collection getUsers(DaoQuery query, int start, int rows, String sort, boolean desc) throws SecurityException {
        try {
            return getSecurityDao().selectUsers(query, start, rows, sort, desc);
        }
        catch (DaoException e) {
            throw new SecurityException("Error reading users", e);
        }
    }

    public int getUserCount(DaoQuery query) throws SecurityException {
        try {
            return getSecurityDao().selectUserCount(query);
        }
        catch (DaoException e) {
            throw new SecurityException("Error counting users", e);
        }
    }

    public Collection getUsersByUsername(String username) throws SecurityException {
        try {
            return getSecurityDao().selectUsersByUsername(username);
        }
        catch (DaoException e) {
            throw new SecurityException("Error reading user " + username, e);
        }
    }

    /**
     * Adds a user, or updates it when isNew is false.
     */
    public void addUser(User user, boolean isNew) throws SecurityException {
        try {
            if (isNew) {
                // An insert whose id or username already exists breaks the table's PRIMARY KEY or
                // UNIQUE constraint.
                getSecurityDao().insertUser(user);
            }
            else {
                getSecurityDao().updateUser(user);
            }
        }
        catch (DaoException e) {
            throw new SecurityException("Error adding user " + user.getUsername(), e);
        }
    }

    /**
     * Stores a user; its password is kept as given, so callers pass the digest.
     */
    public void updateUser(User user) throws SecurityException {
        addUser(user, false);
    }

    public void assignGroups(String userId, String[] groupIds) throws SecurityException {
        try {
            // A null array assigns nothing. Repeating a group that the user already belongs to
            // does not fail, because insertUserGroup deletes the pair before inserting it.
            for (int i = 0; groupIds != null && i < groupIds.length; i++) {
                getSecurityDao().insertUserGroup(userId, groupIds[i]);
            }
        }
        catch (DaoException e) {
            throw new SecurityException("Error assigning groups to " + userId, e);
        }
    }

    /**
     * Gets the groups a user belongs to.
     */
    public Collection getUserGroups(String userId) throws SecurityException {
        try {
            return getSecurityDao().selectUserGroups(userId);
        }
        catch (DaoException e) {
            throw new SecurityException("Error reading groups of " + userId, e);
        }
    }

    /**
     * Removes a user from every group.
     */
    public void unassignGroups(String userId) throws SecurityException {
        try {
            // Only the memberships are removed; the user row and the user's own permissions stay.
            getSecurityDao().deleteUserGroups(userId);
        }
        catch (DaoException e) {
            throw new SecurityException("Error unassigning groups of " + userId, e);
        }
    }

    public Collection getGroups(DaoQuery query, int start, int rows, String sort, boolean desc) throws SecurityException {
        try {
            return getSecurityDao().selectGroups(query, start, rows, sort, desc);
        }
        catch (DaoException e) {
            throw new SecurityException("Error reading groups", e);
        }
    }

    public int getGroupCount(DaoQuery query) throws SecurityException {
        try {
            return getSecurityDao().selectGroupCount(query);
        }
        catch (DaoException e) {
            throw new SecurityException("Error counting groups", e);
        }
    }

    public Group getGroup(String id) throws SecurityException {
        Group group;
        try {
            group = getSecurityDao().selectGroup(id);
        }
        catch (DaoException e) {
            throw new SecurityException("Error reading group " + id, e);
        }
        if (group == null) {
            throw new SecurityException("Group " + id + " not found");
        }
        return group;
    }

    /**
     * Adds a group, or updates it when isNew is false.
     */
    public void addGroup(Group group, boolean isNew) throws SecurityException {
        try {
            if (isNew) {
                getSecurityDao().insertGroup(group);
            }
            else {
                getSecurityDao().updateGroup(group);
            }
        }
        catch (DaoException e) {
            throw new SecurityException("Error storing group " + group.getGroupName(), e);
        }
    }

    /**
     * Removes a group with its memberships and permissions.
     */
    public void removeGroup(String id) throws SecurityException {
        try {
            // deleteGroup also removes the group's memberships and permissions, so the group's
            // members lose what it granted them.
            getSecurityDao().deleteGroup(id);
        }
        catch (DaoException e) {
            throw new SecurityException("Error removing group " + id, e);
        }
    }

    public void assignUsers(String groupId, String[] userIds) throws SecurityException {
        try {
            for (int i = 0; userIds != null && i < userIds.length; i++) {
                // The arguments are swapped relative to the parameters, because insertUserGroup
                // takes the user id first.
                getSecurityDao().insertUserGroup(userIds[i], groupId);
            }
        }
        catch (DaoException e) {
            throw new SecurityException("Error assigning users to " + groupId, e);
        }
    }

    /**
     * Removes every user from a group.
     */
    public void unassignUsers(String groupId) throws SecurityException {
        try {
            getSecurityDao().deleteGroupUsers(groupId);
        }
        catch (DaoException e) {
            throw new SecurityException("Error unassigning users of " + groupId, e);
        }
    }

    public Collection getGroupUsers(String groupId) throws SecurityException {
        // Uses an empty DaoQuery with start 0, rows -1 and no sort column, as the DAO's other
        // whole-list reads do.
        return getGroupUsers(groupId, new DaoQuery(), 0, -1, null, false);
    }

    public Collection getGroupUsers(String groupId, DaoQuery query, int start, int rows, String sort, boolean desc) throws SecurityException {
        try {
            return getSecurityDao().selectGroupUsers(groupId, query, start, rows, sort, desc);
        }
        catch (DaoException e) {
            throw new SecurityException("Error reading users of " + groupId, e);
        }
    }

    public void assignPermissions(String principalId, String moduleId, String[] permissionIds, String objectId) throws SecurityException {
        try {
            for (int i = 0; permissionIds != null && i < permissionIds.length; i++) {
                // Adds one row per permission id, all sharing the module and object; nothing
                // removes earlier duplicates, and a null objectId stores NULL, which only checks
                // made with a null objectId match.
                getSecurityDao().insertPermission(new PrincipalPermission(principalId, moduleId, permissionIds[i], objectId));
            }
        }
        catch (DaoException e) {
            throw new SecurityException("Error assigning permissions to " + principalId, e);
        }
    }

    /**
     * Removes every permission of a principal, in all modules.
     */
    public void unassignPermissions(String principalId) throws SecurityException {
        try {
            // Only the principal's own grants are removed; a user keeps whatever its groups grant.
            getSecurityDao().deletePermissions(principalId);
        }
        catch (DaoException e) {
            throw new SecurityException("Error unassigning permissions of " + principalId, e);
        }
    }

    /**
     * Gets the permissions matching each column named in the map with its value.
     */
    public Collection getPrincipalPermissions(Map conditions, int start, int rows) throws SecurityException {
        try {
            // Keys in the map other than the four permission column names are ignored.
            return getSecurityDao().selectPermissions(conditions, start, rows);
        }
        catch (DaoException e) {
            throw new SecurityException("Error reading permissions", e);
        }
    }
}
