/*
 * Tests the example page's form, table, calendar and locale form by running mock requests through
 * the controller against one widget manager and session built in setUp. Each test builds arrays of
 * alternating parameter names and values, sends them with request, then reads widget state back
 * from the manager; the widgets made in code are instead built directly and have their handlers
 * called. Widgets keep their state across requests within a test, so later requests see what
 * earlier ones changed, as the table test's filter keeping the earlier sort shows. setUp must run
 * first, since request, value and every widget lookup use its session and manager.
 */
package test.kacang.stdui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import kacang.Application;
import kacang.services.security.SecurityService;
import kacang.services.security.User;
import kacang.stdui.ButtonGroup;
import kacang.stdui.CalendarBox;
import kacang.stdui.CheckBox;
import kacang.stdui.ComboSelectBox;
import kacang.stdui.Form;
import kacang.stdui.FormField;
import kacang.stdui.Label;
import kacang.stdui.SortableComboSelectBox;
import kacang.stdui.Table;
import kacang.stdui.event.TableEventListener;
import kacang.ui.Event;
import kacang.ui.Forward;
import kacang.ui.WidgetManager;
import kacang.util.JUnitTestCase;
import kacang.util.UuidGenerator;
import test.kacang.MockRequests;

/**
 * Drives the example page's widgets through the controller, as its requests would.
 */
public class TestWidgets extends JUnitTestCase {
    /**
     * Every request built in this class uses this one session.
     */
    private HttpSession session;
    /**
     * Holds the example page's widgets; the assertions read widget state from it after each
     * request.
     */
    private WidgetManager wm;

    public void setUp() throws Exception {
        session = MockRequests.newSession();
        HttpServletRequest request = MockRequests.newRequest(session, new HashMap(), null);
        // Binds the request to the current thread before the manager is fetched and the page
        // added; tearDown undoes this.
        Application.setThreadRequest(request);
        wm = WidgetManager.getWidgetManager(request);
        MockRequests.addPage(wm, "example/index.jsp.xml");
        // An empty request runs the form's request listeners once, as a first display would,
        // before any test sends its own parameters.
        request(new String[0]);
    }

    public void tearDown() {
        // Clears the thread's request so the next test on this thread does not start with this
        // one's.
        Application.resetThreadRequest();
    }

    /**
     * Runs a request with the given parameter names and values through the controller, then the
     * form's request listeners as its display does.
     */
    private Forward request(String[] parameters) throws Exception {
        return MockRequests.run(session, "example.form", parameters);
    }

    /**
     * Looks up a field of the example form by its short name, so name reads example.form.name, and
     * returns its current value.
     */
    private Object value(String name) {
        return ((FormField) wm.getWidget("example.form." + name)).getValue();
    }

    /**
     * Puts three fixed pairs in front of the field pairs, aiming an action from the form's submit
     * button at example.form, so fields must also alternate names and values. For four field
     * entries the result has ten, the six fixed ones first.
     */
    private String[] submit(String[] fields) {
        String[] parameters = new String[fields.length + 6];
        parameters[0] = "cn";
        parameters[1] = "example.form";
        parameters[2] = "et";
        parameters[3] = "action";
        parameters[4] = "button*example.form.buttons.submit";
        parameters[5] = "Submit";
        System.arraycopy(fields, 0, parameters, 6, fields.length);
        return parameters;
    }

    /**
     * Sends one valid value for each field, repeating names for fields with several values, and
     * checks both the stored values and the result label built from them.
     */
    public void testSubmitFillsFieldsAndPassesValidation() throws Exception {
        request(submit(new String[] {"example.form.name", "Ali", "example.form.email", "ali@example.com", "example.form.age", "30",
                "example.form.code", "abcd", "example.form.born", "31/12/1990", "example.form.even", "4",
                "example.form.subscribe", "subscribe", "example.form.size", "m", "example.form.toppings.olives", "olives",
                "example.form.colour", "blue", "example.form.members.leftSelect", "ann", "example.form.members.rightSelect", "bob",
                "example.form.order", "three", "example.form.order", "one", "example.form.order", "two",
                "example.form.date*day", "5", "example.form.date*month", "6", "example.form.date*year", "2025",
                "example.form.time*hour", "9", "example.form.time*minute", "30", "example.form.popupDate", "2025-02-03",
                "example.form.token", "example", "example.form.baskets.leftSelect", "banana", "example.form.baskets.rightSelect0", "apple",
                "example.form.baskets.rightSelect1", "cherry", "example.form.baskets.rightSelect1", "date"}));
        Form form = (Form) wm.getWidget("example.form");
        assertFalse(form.isInvalid());
        assertEquals("Ali", value("name"));
        assertEquals("example", value("token"));
        assertTrue(((CheckBox) wm.getWidget("example.form.subscribe")).isChecked());
        assertEquals("m", value("size"));
        assertEquals(Arrays.asList(new String[] {"olives"}), value("toppings"));
        assertEquals(Arrays.asList(new String[] {"blue"}), value("colour"));
        ComboSelectBox members = (ComboSelectBox) wm.getWidget("example.form.members");
        // Moving bob to the right side takes its label Bob from the options and removes bob from
        // the left side.
        assertEquals("Bob", members.getRightValues().get("bob"));
        assertFalse(members.getLeftValues().containsKey("bob"));
        // The order select's options come back in the submitted order three, one, two, so the
        // submission reorders them.
        assertEquals(Arrays.asList(new String[] {"three", "one", "two"}), new ArrayList(((kacang.stdui.SelectBox) wm.getWidget("example.form.order")).getOptionMap().keySet()));
        // Day 5, month 6 and year 2025 arrive as separate starred parameters and are read back as
        // 2025-06-05; hour 9 and minute 30 come back zero-padded as 09:30.
        assertEquals("2025-06-05", value("date"));
        assertEquals("2025-02-03", value("popupDate"));
        assertEquals("09:30", value("time"));
        assertTrue(((Label) wm.getWidget("example.result")).getText().startsWith("Submitted: Ali, ali@example.com, size m"));
        // The label lists the two right-hand baskets in parameter order: rightSelect0 with apple,
        // then rightSelect1 with cherry and date.
        assertTrue(((Label) wm.getWidget("example.result")).getText().endsWith("baskets [apple] and [cherry, date]"));
        assertTrue(((kacang.stdui.SelectBox) wm.getWidget("example.form.baskets.rightSelect1")).isMultiple());
    }

    /**
     * Each listed field gets a value outside its rule: a blank name, a malformed address, age 200,
     * a two-letter code, a date in the wrong pattern, the odd number 3, 30 February and hour 25.
     */
    public void testSubmitFailsValidation() throws Exception {
        request(submit(new String[] {"example.form.name", " ", "example.form.email", "not an address", "example.form.age", "200",
                "example.form.code", "ab", "example.form.born", "1990-12-31", "example.form.even", "3",
                "example.form.date*day", "30", "example.form.date*month", "2", "example.form.date*year", "2025",
                "example.form.time*hour", "25", "example.form.time*minute", "0"}));
        assertTrue(((Form) wm.getWidget("example.form")).isInvalid());
        String[] invalid = {"name", "email", "age", "code", "born", "even", "date", "time"};
        for (int i = 0; i < invalid.length; i++) {
            assertTrue(invalid[i], ((FormField) wm.getWidget("example.form." + invalid[i])).isInvalid());
        }
        // The even field's validator is itself a widget, named as a child of the field.
        assertEquals("Please enter an even number", ((kacang.stdui.validator.Validator) wm.getWidget("example.form.even.even")).getError());
        // A second submit that fixes the name but sends even as an empty string still marks even
        // invalid, while comments, never sent, stays valid.
        request(submit(new String[] {"example.form.name", "Ali", "example.form.even", ""}));
        assertTrue(((FormField) wm.getWidget("example.form.even")).isInvalid());
        assertFalse(((FormField) wm.getWidget("example.form.comments")).isInvalid());
        assertEquals("The form has errors.", ((Label) wm.getWidget("example.result")).getText());
    }

    /**
     * Builds widgets directly rather than from the page and checks their state after init and
     * after one submit.
     */
    public void testWidgetsBuiltInCode() throws Exception {
        Map left = new HashMap();
        left.put("a", "A");
        ComboSelectBox loose = new ComboSelectBox("loose", new HashMap(), left);
        loose.init();
        // The map given as the third constructor argument becomes the left select's options after
        // init.
        assertEquals(left, loose.getLeftSelect().getOptionMap());
        new SortableComboSelectBox("sorted").init();
        // A new button group's value is an empty list, not null.
        assertEquals(0, ((List) new ButtonGroup("group").getValue()).size());

        Form form = new Form("f", "post", null, null);
        ComboSelectBox box = new ComboSelectBox("box", left);
        form.addChild(box);
        box.init();
        // The box is a child of form f, and the parameter that reaches its right side is
        // f.box.rightSelect.
        HttpServletRequest request = MockRequests.newRequest(session, MockRequests.parameters(new String[] {"f.box.rightSelect", "a"}), null);
        // onSubmit is called directly, with no controller, and moves option a to the right side
        // with its label A from the left map.
        box.onSubmit(new Event(Application.getInstance(), null, "request", request, MockRequests.newResponse(new HashMap())));
        assertEquals("A", box.getRightValues().get("a"));
    }

    public void testCancelForwards() throws Exception {
        // The cancel button's name ends in cancel_form_action; the forward it yields is a redirect
        // back to the example page.
        Forward forward = request(new String[] {"cn", "example.form", "et", "action", "button*example.form.buttons.cancel_form_action", "Cancel"});
        assertEquals("/example/index.jsp", forward.getUrl());
        assertTrue(forward.isRedirect());
    }

    public void testTableEvents() throws Exception {
        Table table = (Table) wm.getWidget("example.table");
        // Final so the anonymous listener can add to it; each callback records its event's name in
        // call order.
        final List events = new ArrayList();
        table.addTableEventListener(new TableEventListener() {
            public Forward onFilter(Event evt) { events.add("filter"); return null; }
            public Forward onSort(Event evt) { events.add("sort"); return null; }
            public Forward onPage(Event evt) { events.add("page"); return null; }
            public Forward onSelection(Event evt) { events.add("selection"); return null; }
            public Forward onAction(Event evt) { events.add("action"); return null; }
        });
        // Page 2 shows Fig, Grape and Honeydew; names reads the rows the model holds after the
        // request.
        request(new String[] {"cn", "example.table", "et", "page", "page", "2"});
        assertEquals(names(table), "Fig Grape Honeydew");
        // Sorting by name with desc false and then with desc true leaves the five names shown in
        // reverse order.
        request(new String[] {"cn", "example.table", "et", "sort", "sort", "name", "desc", "false"});
        request(new String[] {"cn", "example.table", "et", "sort", "sort", "name", "desc", "true"});
        assertEquals("Honeydew Grape Fig Elderberry Durian", names(table));
        // Filtering on an with page size 10 keeps Durian and Banana, still in descending order, so
        // the earlier sort survives the filter.
        request(new String[] {"cn", "example.table", "et", "action", "button*example.table.filterForm.filter", "Show",
                "example.table.filterForm.name", "an", "example.table.filterForm.pageSizeSelectBox", "10"});
        assertEquals("Durian Banana", names(table));
        assertEquals(10, table.getPageSize());
        request(new String[] {"cn", "example.table", "et", "sel", "id", "2"});
        // The delete carries the selected id 2 and sends the filter fields again; afterwards only
        // Durian is left.
        request(new String[] {"cn", "example.table", "et", "action", "button*example.table.delete", "Delete", "example.table.sel", "2",
                "example.table.filterForm.name", "an", "example.table.filterForm.pageSizeSelectBox", "10"});
        assertEquals("Durian", names(table));
        // One entry per request: both sort requests count, the filter button gives filter, sel
        // gives selection and the delete button gives action.
        assertEquals(Arrays.asList(new String[] {"page", "sort", "sort", "filter", "selection", "action"}), events);
    }

    /**
     * Joins the name column of the model's current rows with single spaces; a table with no rows
     * gives an empty string.
     */
    private String names(Table table) {
        StringBuffer names = new StringBuffer();
        for (Iterator i = table.getModel().getTableRows().iterator(); i.hasNext();) {
            names.append(names.length() > 0 ? " " : "").append(((Map) i.next()).get("name"));
        }
        return names.toString();
    }

    /**
     * Stores a new user, makes it the manager's user and adds the locale page before submitting a
     * locale.
     */
    public void testLocaleFormStoresUserLocale() throws Exception {
        SecurityService security = (SecurityService) Application.getInstance().getService(SecurityService.class);
        User user = new User();
        user.setId(UuidGenerator.getInstance().getUuid());
        // The username is l plus the first ten characters of the generated id, so it follows that
        // id.
        user.setUsername("l" + user.getId().substring(0, 10));
        security.addUser(user, true);
        wm.setUser(user);
        MockRequests.addPage(wm, "locale.jsp.xml");

        Forward forward = request(new String[] {"cn", "locale.form", "et", "action", "button*locale.form.buttonPanel.submit", "Update",
                "locale.form.localeBox", "fr"});
        assertEquals("/locale.jsp", forward.getUrl());
        // The locale is saved twice over: in the stored user read back through the service and in
        // the manager's own user object.
        assertEquals("fr", security.getUser(user.getId()).getProperty("locale"));
        assertEquals("fr", wm.getUser().getProperty("locale"));
    }

    /**
     * Months here run 0 to 11, as the modulus shows: if month is 11, next gives 0.
     */
    public void testCalendarBoxSelectsAndScrolls() throws Exception {
        CalendarBox calendar = (CalendarBox) wm.getWidget("example.calendar");
        int month = calendar.getMonth();
        request(new String[] {"cn", "example.calendar", "et", "date", "example.calendar*day", "5"});
        assertEquals(5, calendar.getSelectedDayOfMonth());
        request(new String[] {"cn", "example.calendar", "et", "next", "example.calendar*month", String.valueOf(month)});
        assertEquals((month + 1) % 12, calendar.getMonth());
        // This prev still sends the old month, and the calendar stays where next left it; only the
        // following prev, which sends the displayed month, goes back.
        request(new String[] {"cn", "example.calendar", "et", "prev", "example.calendar*month", String.valueOf(month)});
        assertEquals((month + 1) % 12, calendar.getMonth());
        request(new String[] {"cn", "example.calendar", "et", "prev", "example.calendar*month", String.valueOf((month + 1) % 12)});
        assertEquals(month, calendar.getMonth());
    }
}
