/*
 * Drives the peanut example page end to end with mock requests: the create form, the listing
 * table, the view and the update form all share one session and one WidgetManager per test. Every
 * record name starts with a random prefix, so a test's rows can be told apart from rows left by
 * other runs. The stored helper reads those rows back through Contact.find. Request parameters are
 * flat name/value arrays: "cn" names the widget, "et" gives the event type, and field values are
 * keyed by the widget's full dotted name.
 */
package test.kacang.peanut;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import example.Contact;
import kacang.Application;
import kacang.model.DaoException;
import kacang.peanut.model.Peanut;
import kacang.peanut.model.PeanutInspector;
import kacang.peanut.ui.PeanutFormUpdate;
import kacang.peanut.ui.PeanutView;
import kacang.stdui.CheckBox;
import kacang.stdui.Form;
import kacang.stdui.FormField;
import kacang.stdui.Label;
import kacang.stdui.Table;
import kacang.stdui.TextField;
import kacang.ui.Forward;
import kacang.ui.WidgetManager;
import kacang.util.JUnitTestCase;
import kacang.util.UuidGenerator;
import test.kacang.MockRequests;

/**
 * Drives the peanut example page's widgets through the controller, as its requests would.
 */
public class TestPeanut extends JUnitTestCase {
    /**
     * The same session is passed to every request in a test, so widget state built by one request
     * is still there for the next.
     */
    private HttpSession session;
    private WidgetManager wm;
    private String prefix;

    public void setUp() throws Exception {
        try {
            PeanutInspector.getDao().init(new Contact());
        }
        catch (DaoException e) {
            // the table exists
        }
        // "t" plus the first ten characters of a fresh UUID, e.g. "t1a2b3c4d5", used as the start
        // of every name a test stores.
        prefix = "t" + UuidGenerator.getInstance().getUuid().substring(0, 10);
        session = MockRequests.newSession();
        HttpServletRequest request = MockRequests.newRequest(session, new HashMap(), null);
        // Binds the request to the current thread for code that reads it from Application.
        // tearDown clears it so later tests start without it.
        Application.setThreadRequest(request);
        wm = WidgetManager.getWidgetManager(request);
        MockRequests.addPage(wm, "example/peanut.jsp.xml");
        // The table and the create form are displayed once, so their widgets exist before any test
        // posts events to them.
        request("peanut.table", new String[0]);
        request("peanut.create", new String[0]);
    }

    public void tearDown() {
        Application.resetThreadRequest();
    }

    /**
     * Runs a request through the controller, then the request listeners of the named widget as
     * its display does.
     */
    private Forward request(String display, String[] parameters) throws Exception {
        return MockRequests.run(session, display, parameters);
    }

    /**
     * Posts an action event for the Create button with every field filled. The born date is sent
     * as separate day, month and year parts, with month and year fixed at 6 and 1990, the
     * subscribed box ticked and the colour set to green.
     */
    private Forward create(String name, String email, String age, String day) throws Exception {
        String f = "peanut.create.";
        return request("peanut.create", new String[] {"cn", "peanut.create", "et", "action", "button*peanut.create.buttonCreate", "Create",
                f + "name", name, f + "email", email, f + "age", age, f + "born*day", day, f + "born*month", "6", f + "born*year", "1990",
                f + "subscribed", "subscribed", f + "colour", "green"});
    }

    private Peanut stored(String name) throws Exception {
        // The name is bound to the "?" placeholder. The first match is returned, or null when none
        // is stored.
        Collection found = new Contact().find("name=?", new Object[] {name}, null, null, false, 0, -1);
        return found.isEmpty() ? null : (Peanut) found.iterator().next();
    }

    /**
     * Returns the names of the rows on the table's current page, in display order, as a list
     * string such as "[tXc, tXb]".
     */
    private String names(Table table) {
        List names = new ArrayList();
        for (Iterator i = table.getModel().getTableRows().iterator(); i.hasNext();) {
            names.add(((Peanut) i.next()).get("name"));
        }
        return names.toString();
    }

    public void testCreateStoresTheObject() throws Exception {
        // A successful create forwards to the plain page URL, without the "failed" parameter that
        // errors add.
        assertEquals("/example/peanut.jsp", create(prefix + "ann", "ann@example.com", "30", "1").getUrl());
        Peanut ann = stored(prefix + "ann");
        assertEquals("ann@example.com", ann.get("email"));
        assertEquals(30, ((Number) ann.get("age")).intValue());
        assertEquals("green", ann.get("colour"));
        assertEquals(1, ((Number) ann.get("subscribed")).intValue());
        // The form is shown a second time, and it must still have exactly one form event listener
        // per FormField child, so displaying it again must not add listeners twice.
        request("peanut.create", new String[0]);
        Form form = (Form) wm.getWidget("peanut.create");
        int fields = 0;
        for (Iterator i = form.getChildren().iterator(); i.hasNext();) {
            fields += i.next() instanceof FormField ? 1 : 0;
        }
        assertEquals(fields, form.getFormEventListenerList().size());
    }

    public void testCreateFailsValidation() throws Exception {
        // An email with no address form and the age "many" both fail, so the forward carries
        // "?failed=create" and nothing is stored.
        Forward forward = create(prefix + "bad", "not an address", "many", "1");
        assertEquals("/example/peanut.jsp?failed=create", forward.getUrl());
        assertNull(stored(prefix + "bad"));
        // An empty name fails as well.
        forward = create("", "bad@example.com", "3", "1");
        assertEquals("/example/peanut.jsp?failed=create", forward.getUrl());
    }

    public void testTablePagesAndSorts() throws Exception {
        // The records are created with ages 3, 1 and 2, out of name order, so the sort below is
        // what puts them in order.
        create(prefix + "c", "c@example.com", "3", "3");
        create(prefix + "a", "a@example.com", "1", "1");
        create(prefix + "b", "b@example.com", "2", "2");
        Table table = (Table) wm.getWidget("peanut.table");
        // The filter keeps only this test's rows (names starting with the prefix) and sets the
        // page size to 2.
        request("peanut.table", new String[] {"cn", "peanut.table", "et", "action", "button*peanut.table.filterForm.filter", "Show",
                "peanut.table.filterForm.name", prefix, "peanut.table.filterForm.pageSizeSelectBox", "2"});
        request("peanut.table", new String[] {"cn", "peanut.table", "et", "sort", "sort", "age", "desc", "false"});
        // The table is sorted by age ascending and then descending. With ages c=3, b=2, a=1, the
        // first page of two holds c and b.
        request("peanut.table", new String[] {"cn", "peanut.table", "et", "sort", "sort", "age", "desc", "true"});
        assertEquals("[" + prefix + "c, " + prefix + "b]", names(table));
        request("peanut.table", new String[] {"cn", "peanut.table", "et", "page", "page", "2"});
        assertEquals("[" + prefix + "a]", names(table));
        // The total counts all three matching rows, not just the single row on page 2.
        assertEquals(3, table.getModel().getTotalRowCount());
    }

    public void testListOpensViewAndUpdateThenDeletes() throws Exception {
        create(prefix + "dan", "dan@example.com", "40", "4");
        String id = stored(prefix + "dan").getId();
        // A "sel" event on the table carries the chosen id, while the display named is the view,
        // which then shows that record.
        request("peanut.view", new String[] {"cn", "peanut.table", "et", "sel", "id", id});
        assertEquals("dan@example.com", ((Label) ((PeanutView) wm.getWidget("peanut.view")).getChild("email")).getText());
        PeanutView view = (PeanutView) wm.getWidget("peanut.view");
        String type = view.getType();
        // An unknown type leaves the view with no fields and no peanut. The real type is put back
        // before the update form is used.
        view.setType("example.NoSuchType");
        request("peanut.view", new String[0]);
        assertNull(view.getChild("email"));
        assertNull(view.getPeanut());
        view.setType(type);
        request("peanut.update", new String[0]);
        assertEquals(prefix + "dan", ((TextField) wm.getWidget("peanut.update.name")).getValue());
        assertTrue(((CheckBox) wm.getWidget("peanut.update.subscribed")).isChecked());

        String f = "peanut.update.";
        String[] fields = {f + "name", prefix + "daniel", f + "email", "daniel@example.com", f + "age", "41", f + "born*day", "4",
                f + "born*month", "6", f + "born*year", "1990", f + "colour", "blue"};
        // No "subscribed" value is sent, as when a browser leaves a box unticked, so the stored
        // value becomes 0 below.
        Forward forward = request("peanut.update", concat(new String[] {"cn", "peanut.update", "et", "action", "button*peanut.update.buttonUpdate", "Update"}, fields));
        assertEquals("/example/peanut.jsp", forward.getUrl());
        Peanut daniel = stored(prefix + "daniel");
        // The id is unchanged, so the record was updated in place and not inserted again.
        assertEquals(id, daniel.getId());
        assertEquals("blue", daniel.get("colour"));
        assertEquals(0, ((Number) daniel.get("subscribed")).intValue());

        request("peanut.update", concat(new String[] {"cn", "peanut.update", "et", "action", "button*peanut.update.buttonDelete", "Delete"}, fields));
        assertNull(stored(prefix + "daniel"));
        // After deleting, the form no longer holds the id of the removed record.
        assertNull(((PeanutFormUpdate) wm.getWidget("peanut.update")).getId());
    }

    public void testUpdateWithoutDeleteButtonValidates() throws Exception {
        create(prefix + "eve", "eve@example.com", "50", "5");
        PeanutFormUpdate update = (PeanutFormUpdate) wm.getWidget("peanut.update");
        // With no delete button and the id set directly, the first request below shows the form
        // loaded with the stored record.
        update.setDelete(null);
        update.setId(stored(prefix + "eve").getId());
        request("peanut.update", new String[0]);
        String f = "peanut.update.";
        Forward forward = request("peanut.update", new String[] {"cn", "peanut.update", "et", "action", f + "name", prefix + "eve",
                f + "email", "eve@example.com", f + "age", "50", f + "born*day", "5", f + "born*month", "6", f + "born*year", "1990"});
        // The action event names no button, so no forward is returned and the record stays stored.
        assertNull(forward);
        assertNotNull(stored(prefix + "eve"));
    }

    private String[] concat(String[] a, String[] b) {
        // Returns a new array holding the elements of a followed by the elements of b.
        String[] all = new String[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
