/*
 * Tests the two menu generators against pages stored in MockRequests.pages, a map from page path
 * to the named values that page contributes. Each test puts its pages in, runs the generator's
 * onRequest with a fresh request, and clears the map in a finally block so later tests start
 * without them.
 */
package test.kacang.ui;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kacang.Application;
import kacang.ui.Event;
import kacang.ui.menu.ApplicationMenuGenerator;
import kacang.ui.menu.MenuGenerator;
import kacang.ui.menu.MenuItem;
import kacang.util.JUnitTestCase;
import test.kacang.MockRequests;

public class TestMenus extends JUnitTestCase {

    /**
     * Each event gets its own new session and a request with no parameters.
     */
    private Event event() {
        HttpServletRequest request = MockRequests.newRequest(MockRequests.newSession(), new HashMap(), null);
        return new Event(Application.getInstance(), null, "request", request, MockRequests.newResponse(new HashMap()));
    }

    public void testApplicationMenuCollectsEachPagesItems() {
        Map security = new HashMap();
        security.put("applicationMenu", Arrays.asList(new Object[] {new MenuItem("Log in", "/login.jsp"), new MenuItem("Profile", "/profile.jsp")}));
        MockRequests.pages.put("/menu/security.jsp", security);
        // Adds /menu/empty.jsp, which has no entry in pages, under key 99 of the application menu;
        // the finally block removes that key again.
        Application.getInstance().setApplicationMenu(99, "/menu/empty.jsp");
        try {
            ApplicationMenuGenerator generator = new ApplicationMenuGenerator("applicationMenu");
            generator.onRequest(event());
            Collection items = generator.getMenuItems();
            // The two items collected are the security page's, in their list order.
            assertEquals(2, items.size());
            assertEquals("/login.jsp", ((MenuItem) items.iterator().next()).getUrl());
        }
        finally {
            Application.getInstance().getApplicationMenu().remove(new Integer(99));
            MockRequests.pages.clear();
        }
    }

    public void testMenuGeneratorIncludesThePageFoldersMenu() {
        Map module = new HashMap();
        module.put("moduleMenu", new MenuItem("Example", "/example/index.jsp"));
        MockRequests.pages.put("/menu.jsp", module);
        try {
            MenuGenerator generator = new MenuGenerator("menu");
            Event event = event();
            generator.onRequest(event);
            assertTrue(generator.isRender());
            // The generator puts the page's moduleMenu item in the request attribute of the same
            // name.
            assertEquals("Example", ((MenuItem) event.getRequest().getAttribute("moduleMenu")).getLabel());
        }
        finally {
            MockRequests.pages.clear();
        }
    }
}
