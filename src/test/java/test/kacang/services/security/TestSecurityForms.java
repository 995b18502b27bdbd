/*
 * Drives the signup, activation, login, logout, forgotten password and profile widgets one request
 * at a time against a GreenMail SMTP server, then checks redirects, cookies, stored users and the
 * mails sent. run builds each request on the same session, so a login in one call is seen by the
 * next, and leaves that request and its response record in fields the tests read afterwards. Mails
 * are awaited by polling the server, and a test that needs a later mail resets the server first so
 * the earlier one is not read instead.
 */
package test.kacang.services.security;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import kacang.Application;
import kacang.model.DaoQuery;
import kacang.model.operator.OperatorEquals;
import kacang.services.security.Group;
import kacang.services.security.SecurityService;
import kacang.services.security.User;
import kacang.services.security.ui.ForgetPasswordFormProcess;
import kacang.services.security.ui.LoginForm;
import kacang.services.security.ui.LoginFormProcess;
import kacang.services.security.ui.Logout;
import kacang.services.security.ui.ProfileFormProcess;
import kacang.services.security.ui.SignupForm;
import kacang.services.security.ui.SignupFormProcess;
import kacang.services.security.ui.UserActivateFormProcess;
import kacang.ui.Event;
import kacang.ui.LightWeightWidget;
import kacang.ui.WidgetManager;
import kacang.util.JUnitTestCase;
import kacang.util.UuidGenerator;
import test.kacang.MockRequests;

/**
 * Drives the security pages' widgets with requests, as their tags run them.
 */
public class TestSecurityForms extends JUnitTestCase {
    /**
     * Started before and stopped after each test, so each test sees only its own mails.
     */
    private GreenMail greenMail;
    private SecurityService security;
    /**
     * Shared by every run call of a test; testLoginRememberAndLogout replaces it to try the
     * cookies in a new session.
     */
    private HttpSession session;
    /**
     * Filled by the mock response with its calls, keyed for example by redirect or by a cookie's
     * name.
     */
    private Map response;
    private HttpServletRequest request;

    public void setUp() {
        greenMail = new GreenMail(ServerSetupTest.SMTP);
        greenMail.start();
        security = (SecurityService) Application.getInstance().getService(SecurityService.class);
        session = MockRequests.newSession();
    }

    public void tearDown() {
        greenMail.stop();
    }

    /**
     * Runs a widget once for a request of the test's session with the given parameters.
     */
    private LightWeightWidget run(LightWeightWidget widget, String[] parameters, Cookie[] cookies) {
        Map map = new HashMap();
        // Parameters alternate names and values, so the array must have an even length; a repeated
        // name keeps its last value.
        for (int i = 0; i < parameters.length; i += 2) {
            map.put(parameters[i], parameters[i + 1]);
        }
        request = MockRequests.newRequest(session, map, cookies);
        response = new HashMap();
        Event event = new Event(Application.getInstance(), null, "request", request, MockRequests.newResponse(response));
        // Both steps get the same event, built on the fresh request and a new response record.
        widget.init(event);
        widget.onRequest(event);
        return widget;
    }

    private String mailBody(String address) throws Exception {
        // Polls every 100 ms for at most 150 rounds, about 15 seconds, then reads the first
        // message; if none arrived, indexing the empty array throws and fails the test.
        for (int i = 0; i < 150 && greenMail.getReceivedMessagesForDomain(address).length == 0; i++) {
            Thread.sleep(100);
        }
        return GreenMailUtil.getBody(greenMail.getReceivedMessagesForDomain(address)[0]);
    }

    private String signup(String username, String email) {
        run(new SignupFormProcess(), new String[] {"action", "Submit", "username", username, "password", "pw",
                "confirmPassword", "pw", "email", email, "firstName", "Jane"}, null);
        // The redirect is null when the form refused the signup, which
        // testSignupRefusesUsedUsernameAndEmail relies on.
        return (String) response.get("redirect");
    }

    public void testSignupMailsActivationThatActivates() throws Exception {
        String name = "s" + UuidGenerator.getInstance().getUuid().substring(0, 10);
        assertNotNull(signup(name, name + "@example.com"));
        User user = (User) security.getUsersByUsername(name).iterator().next();
        // A fresh signup is stored inactive and put in the Users group.
        assertEquals("0", user.getProperty("active"));
        Collection groups = security.getGroups(new DaoQuery().addProperty(new OperatorEquals("groupName", "Users", "AND")), 0, 1, null, false);
        Group users = (Group) groups.iterator().next();
        assertEquals(1, security.getGroupUsers(users.getId(), new DaoQuery().addProperty(new OperatorEquals("id", user.getId(), "AND")), 0, -1, null, false).size());

        // The activation link's uid and qualifier are captured as runs of word characters.
        Matcher link = Pattern.compile("uid=(\\w+)&qualifier=(\\w+)").matcher(mailBody(name + "@example.com"));
        assertTrue(link.find());
        User stored = security.getUser(user.getId());
        // The qualifier is not the stored password value, and the weakpass property does not hold
        // the plain password.
        assertFalse(link.group(2).equals(stored.getPassword()));
        assertFalse("pw".equals(stored.getProperty("weakpass")));
        run(new UserActivateFormProcess(), new String[] {"uid", link.group(1), "qualifier", link.group(2), "action", "Activate"}, null);
        assertEquals("1", security.getUser(user.getId()).getProperty("active"));
    }

    public void testSignupRefusesUsedUsernameAndEmail() {
        String name = "d" + UuidGenerator.getInstance().getUuid().substring(0, 10);
        assertNotNull(signup(name, name + "@example.com"));
        // The same username with another email is refused with a message keyed username on the
        // profileForm request attribute; the same email with another username is keyed email.
        assertNull(signup(name, "other" + name + "@example.com"));
        assertNotNull(((SignupForm) request.getAttribute("profileForm")).getMessage().get("username"));
        assertNull(signup("other" + name, name + "@example.com"));
        assertNotNull(((SignupForm) request.getAttribute("profileForm")).getMessage().get("email"));
    }

    public void testLoginRememberAndLogout() throws Exception {
        LoginForm login = (LoginForm) run(new LoginFormProcess(), new String[] {"action", "Login", "loginUsername", "admin", "loginPassword", "wrong"}, null);
        // A wrong password leaves a message under error and the session anonymous.
        assertNotNull(login.getMessage().get("error"));
        assertEquals("anonymous", security.getCurrentUser(request).getId());
        run(new LoginFormProcess(), new String[] {"action", "Login", "loginUsername", "admin", "loginPassword", "admin", "forward", "http://elsewhere.example/"}, null);
        // A forward to another host is not used as the redirect.
        assertFalse("http://elsewhere.example/".equals(response.get("redirect")));

        // With rememberPassword the response sets a uid cookie holding admin and an HttpOnly
        // qualifier cookie, and the local forward is followed.
        run(new LoginFormProcess(), new String[] {"action", "Login", "loginUsername", "admin", "loginPassword", "admin", "rememberPassword", "1", "forward", "index.jsp"}, null);
        assertEquals("index.jsp", response.get("redirect"));
        assertEquals("admin", security.getCurrentUser(request).getId());
        Cookie[] cookies = new Cookie[] {(Cookie) response.get("kacang.services.security.User.uid"), (Cookie) response.get("kacang.services.security.User.qualifier")};
        assertEquals("admin", cookies[0].getValue());
        assertTrue(cookies[1].isHttpOnly());

        // Logout gets the cookies, makes the session anonymous and expires the uid cookie with a
        // max age of 0.
        run(new Logout(), new String[0], cookies);
        assertEquals("anonymous", security.getCurrentUser(request).getId());
        assertEquals(0, ((Cookie) response.get("kacang.services.security.User.uid")).getMaxAge());

        session = MockRequests.newSession();
        // The values of the cookies taken before logout still identify admin in a new session.
        assertEquals("admin", security.getCurrentUser(MockRequests.newRequest(session, new HashMap(), cookies)).getId());
    }

    public void testForgottenPasswordMailsOneThatLogsIn() throws Exception {
        String name = "f" + UuidGenerator.getInstance().getUuid().substring(0, 10);
        signup(name, name + "@example.com");
        // Activated by hand; the signup mail is awaited and then cleared so the next mailBody
        // returns the reset mail.
        User user = security.getUser(((User) security.getUsersByUsername(name).iterator().next()).getId());
        user.setProperty("active", "1");
        security.updateUser(user);
        mailBody(name + "@example.com");
        greenMail.reset();

        ForgetPasswordFormProcess form = (ForgetPasswordFormProcess) run(new ForgetPasswordFormProcess(),
                new String[] {"action", "Retrieve Password", "forgetPasswordEmail", "nobody@example.org"}, null);
        // An unknown address is refused with a message under forgetPasswordEmail.
        assertNotNull(form.getMessage().get("forgetPasswordEmail"));

        run(new ForgetPasswordFormProcess(), new String[] {"action", "Retrieve Password", "forgetPasswordEmail", name + "@example.com"}, null);
        Matcher link = Pattern.compile("qualifier=(\\w+)").matcher(mailBody(name + "@example.com"));
        assertTrue(link.find());
        // The first request only mails a qualifier link, and the old password pw is still used to
        // log in here.
        security.login(request, name, "pw");
        greenMail.reset();
        // Sending the qualifier back with the address mails a new password of word characters
        // longer than 12, which then logs in.
        run(new ForgetPasswordFormProcess(), new String[] {"action", "Retrieve Password", "forgetPasswordEmail", name + "@example.com", "qualifier", link.group(1)}, null);
        Matcher password = Pattern.compile("reset to (\\w+)").matcher(mailBody(name + "@example.com"));
        assertTrue(password.find());
        assertTrue(password.group(1).length() > 12);
        security.login(request, name, password.group(1));
    }

    public void testProfileUpdateIsStored() throws Exception {
        String name = "p" + UuidGenerator.getInstance().getUuid().substring(0, 10);
        User user = new User();
        user.setId(UuidGenerator.getInstance().getUuid());
        user.setUsername(name);
        // Stored in encrypted form, and the login below uses the plain value old.
        user.setPassword(new kacang.util.Encryption().encrypt("old"));
        user.setProperty("active", "1");
        security.addUser(user, true);
        run(new LoginFormProcess(), new String[] {"action", "Login", "loginUsername", name, "loginPassword", "old"}, null);
        User picked = security.getUser(user.getId());
        // Locale is set outside the profile form to show the form keeps fields it does not post.
        picked.setProperty("locale", "fr");
        security.updateUser(picked);

        run(new ProfileFormProcess(), new String[] {"action", "Submit", "username", name, "firstName", "Changed",
                "email", name + "@example.com", "password", "new", "confirmPassword", "new"}, null);
        User stored = security.getUser(user.getId());
        // The email field is stored as email1, both the current user and the widget manager's user
        // pick up the new first name, and the new password logs in.
        assertEquals("Changed", stored.getProperty("firstName"));
        assertEquals(name + "@example.com", stored.getProperty("email1"));
        assertEquals("fr", stored.getProperty("locale"));
        assertEquals("Changed", security.getCurrentUser(request).getName());
        assertEquals("Changed", WidgetManager.getWidgetManager(request).getUser().getName());
        security.login(request, name, "new");
    }
}
