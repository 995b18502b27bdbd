/*
 * Tests the security service against the application's configured store: looking users up, logging
 * in with right and wrong passwords, refusing inactive accounts, logging out, recognising a
 * returning visitor by cookies, and granting permissions through groups. setUp must run first,
 * because Application.getInstance relies on the configuration it initialises. Each test fetches
 * the service from that singleton and creates its own user with a random UUID, so runs do not
 * clash on ids or usernames.
 */
package test.kacang.services.security;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;

import junit.framework.TestCase;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import kacang.Application;
import kacang.model.DaoQuery;
import kacang.model.operator.OperatorEquals;
import kacang.runtime.config.ConfigException;
import kacang.runtime.config.Configuration;
import kacang.services.security.SecurityException;
import kacang.services.security.Group;
import kacang.services.security.SecurityService;
import kacang.services.security.User;
import kacang.ui.WidgetManager;
import kacang.util.Encryption;
import kacang.util.UuidGenerator;
import test.kacang.MockRequests;

public class TestSecurityService extends TestCase {

    /**
     * Runs before each test, so the configuration is initialised before Application.getInstance is
     * called.
     */
    public void setUp() throws ConfigException {
        // The classpath root must be a directory; inside a jar getResource returns null and
        // getPath fails.
        URL url = this.getClass().getResource("/");
        String configRoot = url.toExternalForm();
        // Going through URI instead of URL.getPath decodes escaped characters such as spaces in
        // the path.
        File rootFile = new File(URI.create(configRoot));
        // Resolves to the conf directory beside the classpath root.
        File f = new File(rootFile, "../conf/");
        Configuration.init(f.getAbsolutePath());
    }

    public void testGetUser() throws SecurityException {
        Application app = Application.getInstance();
        SecurityService ss = (SecurityService) app.getService(SecurityService.class);
        User user = ss.getUser("anonymous");
        // Asserts nothing, so it passes unless the lookup throws or returns null.
        System.out.println(user.getName());
    }
    
    public void testGetUsers() throws SecurityException {
        Application app = Application.getInstance();
        SecurityService ss = (SecurityService) app.getService(SecurityService.class);
        Collection users = ss.getUsers( new DaoQuery(), 0, -1, null, false );
        System.out.println(users.toString());
    }
    
    /**
     * Builds a user whose username is "u" plus the first eight characters of its UUID, e.g.
     * "u3f2a9c1e". Its stored password is the encrypted form of "secret", while logins pass the
     * plain word. The active flag comes from the caller: "1" or "0".
     */
    private User addUser(SecurityService ss, String active) throws SecurityException {
        User user = new User();
        user.setId(UuidGenerator.getInstance().getUuid());
        user.setUsername("u" + user.getId().substring(0, 8));
        user.setPassword(new Encryption().encrypt("secret"));
        user.setProperty("active", active);
        ss.addUser(user, true);
        return user;
    }

    public void testLogin() throws SecurityException {
        SecurityService ss = (SecurityService) Application.getInstance().getService(SecurityService.class);
        User user = addUser(ss, "1");
        HttpSession session = MockRequests.newSession();
        HttpServletRequest request = MockRequests.newRequest(session, new HashMap(), null);
        // Before any login, a fresh session resolves to the user with id "anonymous".
        assertEquals("anonymous", ss.getCurrentUser(request).getId());
        // Taken before login; the later asserts on this same instance show that login and logout
        // update it.
        WidgetManager wm = WidgetManager.getWidgetManager(request);
        try {
            // A wrong password must throw SecurityException; fail is reached only if login returns
            // normally.
            ss.login(request, user.getUsername(), "wrong");
            fail("a wrong password logs in");
        }
        catch (SecurityException e) {
            assertEquals("anonymous", ss.getCurrentUser(request).getId());
        }
        ss.login(request, user.getUsername(), "secret");
        assertEquals(user.getId(), ss.getCurrentUser(request).getId());
        // Login also puts the user in the session under "currentUser".
        assertEquals(user.getId(), ((User) session.getAttribute("currentUser")).getId());
        assertEquals(user.getId(), wm.getUser().getId());

        // The cookies carry the user id and the encrypted password, which is the value
        // User.getPassword holds.
        Cookie[] cookies = new Cookie[] {new Cookie("kacang.services.security.User.uid", user.getId()),
                new Cookie("kacang.services.security.User.qualifier", user.getPassword())};
        ss.logout(user, session);
        // Even with valid cookies, the logged-out session still resolves to anonymous.
        assertEquals("anonymous", ss.getCurrentUser(MockRequests.newRequest(session, new HashMap(), cookies)).getId());
        assertEquals("anonymous", wm.getUser().getId());

        // A new session with the same cookies must resolve to the user, so the cookies alone
        // identify a returning visitor.
        HttpServletRequest returning = MockRequests.newRequest(MockRequests.newSession(), new HashMap(), cookies);
        assertEquals(user.getId(), ss.getCurrentUser(returning).getId());
    }

    public void testInactiveUserCannotLogin() throws SecurityException {
        SecurityService ss = (SecurityService) Application.getInstance().getService(SecurityService.class);
        // Active flag "0" must make login fail even with the right password.
        User user = addUser(ss, "0");
        HttpServletRequest request = MockRequests.newRequest(MockRequests.newSession(), new HashMap(), null);
        try {
            ss.login(request, user.getUsername(), "secret");
            fail("an inactive user logs in");
        }
        catch (SecurityException e) {
            assertEquals("anonymous", ss.getCurrentUser(request).getId());
        }
    }

    public void testHasPermissionThroughGroup() throws SecurityException {
        SecurityService ss = (SecurityService) Application.getInstance().getService(SecurityService.class);
        User user = addUser(ss, "1");
        // "admin" already holds Group.add, while a freshly added user does not.
        assertTrue(ss.hasPermission("admin", "kacang.services.security.Group.add", null, null));
        assertFalse(ss.hasPermission(user.getId(), "kacang.services.security.Group.add", null, null));

        Group group = new Group();
        group.setId(UuidGenerator.getInstance().getUuid());
        group.setGroupName("g" + group.getId());
        group.setProperty("active", "1");
        ss.addGroup(group, true);
        ss.assignUsers(group.getId(), new String[] {user.getId()});
        // The permission goes to the group, under the service's class name, not to the user
        // directly.
        ss.assignPermissions(group.getId(), SecurityService.class.getName(), new String[] {"kacang.services.security.Group.add"}, null);
        assertTrue(ss.hasPermission(user.getId(), "kacang.services.security.Group.add", SecurityService.class.getName(), null));
        assertFalse(ss.hasPermission(user.getId(), "kacang.services.security.Group.delete", null, null));

        // The group name contains the UUID, so an equality query on it must match exactly one
        // group.
        Collection found = ss.getGroups(new DaoQuery().addProperty(new OperatorEquals("groupName", group.getGroupName(), "AND")), 0, -1, null, false);
        assertEquals(1, found.size());
        ss.removeGroup(group.getId());
        // Removing the group must also take away the permission the user held only through it.
        assertFalse(ss.hasPermission(user.getId(), "kacang.services.security.Group.add", null, null));
    }
}
