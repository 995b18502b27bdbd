/*
 * Exercises the groups, users, log and jobs admin pages end to end: open starts a fresh session as
 * a given user and loads a page's widget tree, request replays a form post through the controller,
 * and each test then checks both the widgets' state and what the security, log or scheduling
 * service stored. Parameter arrays alternate names and values; cn carries a widget name, et is
 * action, sel or page, and a key made of button* plus a widget name marks the button pressed. The
 * tests make their fixtures from fresh UUIDs, so runs do not collide on stored data.
 */
package test.kacang.services.security;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import kacang.Application;
import kacang.model.DaoQuery;
import kacang.model.operator.OperatorEquals;
import kacang.services.log.Entry;
import kacang.services.log.LogService;
import kacang.services.log.ui.LogView;
import kacang.services.scheduling.JobSchedule;
import kacang.services.scheduling.SchedulingService;
import kacang.services.scheduling.ui.DummyJob;
import kacang.services.security.Group;
import kacang.services.security.SecurityService;
import kacang.services.security.User;
import kacang.services.security.ui.UsersSelectBox;
import kacang.stdui.Form;
import kacang.stdui.Table;
import kacang.stdui.TableModel;
import kacang.ui.WidgetManager;
import kacang.util.JUnitTestCase;
import kacang.util.Log;
import kacang.util.UuidGenerator;
import test.kacang.MockRequests;

/**
 * Drives the administration pages' widgets through the controller, as the pages run them.
 */
public class TestAdminPages extends JUnitTestCase {
    /**
     * Set in setUp and used both to create fixtures and to check what the pages stored.
     */
    private SecurityService security;
    /**
     * Replaced on each open, so a second open in one test starts from new widgets and a new user.
     */
    private HttpSession session;
    /**
     * Widget manager of the open page; widgets are looked up from it by their dotted absolute
     * names after each request.
     */
    private WidgetManager wm;

    public void setUp() {
        security = (SecurityService) Application.getInstance().getService(SecurityService.class);
    }

    public void tearDown() {
        // open binds its request to the thread, so the binding is cleared here to keep it from
        // reaching the next test.
        Application.resetThreadRequest();
    }

    /**
     * Starts a session of the given user and parses the page's XML in it.
     */
    private void open(String page, User user) throws Exception {
        // A new session per call means widget state starts over, which
        // testPermissionAttributeHidesWidget relies on when it opens the log page twice.
        session = MockRequests.newSession();
        HttpServletRequest request = MockRequests.newRequest(session, new HashMap(), null);
        Application.setThreadRequest(request);
        wm = WidgetManager.getWidgetManager(request);
        // The user set here decides what the parsed page holds: a user created with no group gets
        // a groups table without actions and no log table.
        wm.setUser(user);
        // Page files are resolved under security/, so "groups" loads security/groups.jsp.xml.
        MockRequests.addPage(wm, "security/" + page + ".jsp.xml");
    }

    /**
     * Runs a request with the given parameter names and values through the controller, then
     * the request listeners of the named widget as its display does.
     */
    private void request(String display, String[] parameters) throws Exception {
        // The display and the cn value can differ: the log view is run as display log.view while
        // its sel event names log.table.
        MockRequests.run(session, display, parameters);
    }

    private User admin() throws Exception {
        // The account with id admin; the tests show it may add, edit and delete on these pages.
        return security.getUser("admin");
    }

    private User newUser(String groupId) throws Exception {
        // Builds an active user with a random id and a username of u plus the id's first 12
        // characters; no password is set.
        User user = new User();
        user.setId(UuidGenerator.getInstance().getUuid());
        user.setUsername("u" + user.getId().substring(0, 12));
        user.setProperty("firstName", "Test");
        user.setProperty("active", "1");
        security.addUser(user, true);
        // With null the user stays in no group, which the tests use as the plain-user case.
        if (groupId != null) {
            security.assignGroups(user.getId(), new String[] {groupId});
        }
        return user;
    }

    private Group groupNamed(String name) throws Exception {
        // Matches groupName exactly; only the first match is returned, or null when there is none.
        Collection groups = security.getGroups(new DaoQuery().addProperty(new OperatorEquals("groupName", name, "AND")), 0, -1, null, false);
        return groups.isEmpty() ? null : (Group) groups.iterator().next();
    }

    /**
     * Returns the key of each row on the table's current page, joined by single spaces in row
     * order: rows keyed a and b give "a b", one row gives just its key and an empty model gives
     * "", so comparing with one id also proves there is exactly one row.
     */
    private String keys(Table table) throws Exception {
        StringBuffer keys = new StringBuffer();
        TableModel model = table.getModel();
        for (Iterator i = model.getTableRows().iterator(); i.hasNext();) {
            Object row = i.next();
            // The key property's name comes from the model and is read from each row bean by
            // reflection, so this works for groups, users, log entries and schedules alike.
            keys.append(keys.length() > 0 ? " " : "").append(org.apache.commons.beanutils.PropertyUtils.getProperty(row, model.getTableRowKey()));
        }
        return keys.toString();
    }

    public void testGroupIsAddedEditedAndDeleted() throws Exception {
        // Created with no group, so the log view permission it gains later can come only from the
        // new group.
        User member = newUser(null);
        String name = "g" + UuidGenerator.getInstance().getUuid().substring(0, 12);
        open("groups", admin());
        // Pressing New on the groups table reveals the hidden add form.
        request("groups.groupForm", new String[] {"cn", "groups.groupForm.viewGroup", "et", "action", "button*groups.groupForm.viewGroup.add", "New"});
        assertFalse(wm.getWidget("groups.groupForm.addGroup").isHidden());
        String f = "groups.groupForm.addGroup";
        // Saves an active group holding one permission checkbox and the member; after the save the
        // add form is hidden again.
        request("groups.groupForm", new String[] {"cn", f, "et", "action", "button*" + f + ".groupButton", "Save", f + ".groupName", name,
                f + ".description", "Editors", f + ".active", "active", f + ".permissions.kacang_services_log_Entry_view", "x",
                f + ".users", member.getId()});
        Group group = groupNamed(name);
        assertEquals("Editors", group.getProperty("description"));
        assertTrue(group.isActive());
        assertEquals(member.getId(), ((User) security.getGroupUsers(group.getId()).iterator().next()).getId());
        // Membership passes the group's permission on to the member.
        assertTrue(security.hasPermission(member.getId(), LogService.PERMISSION_OPERATION_VIEW, null, null));
        assertTrue(wm.getWidget(f).isHidden());

        // A sel event carrying the group's id opens the edit form filled from the stored group.
        request("groups.groupForm", new String[] {"cn", "groups.groupForm.viewGroup", "et", "sel", "id", group.getId()});
        f = "groups.groupForm.editGroup";
        assertEquals(name, ((kacang.stdui.TextField) wm.getWidget(f + ".groupName")).getValue());
        // Only name and description are posted, so the active box, permissions and users arrive
        // empty and the save clears them, as the next four checks show.
        request("groups.groupForm", new String[] {"cn", f, "et", "action", "button*" + f + ".groupButton", "Save", f + ".groupName", name + "x",
                f + ".description", "Changed"});
        assertEquals("Changed", security.getGroup(group.getId()).getProperty("description"));
        assertFalse(security.getGroup(group.getId()).isActive());
        assertTrue(security.getGroupUsers(group.getId()).isEmpty());
        assertFalse(security.hasPermission(member.getId(), LogService.PERMISSION_OPERATION_VIEW, null, null));

        String t = "groups.groupForm.viewGroup";
        // The filter matches the renamed group only, so the table holds exactly its row before it
        // is deleted through the table's sel field.
        request("groups.groupForm", new String[] {"cn", t, "et", "action", "button*" + t + ".filterForm.filter", "Show", t + ".filterForm.groupName", name + "x"});
        assertEquals(group.getId(), keys((Table) wm.getWidget(t)));
        request("groups.groupForm", new String[] {"cn", t, "et", "action", "button*" + t + ".delete", "Delete", t + ".sel", group.getId()});
        // Looked up under the new name, since the filter above found the group under it.
        assertNull(groupNamed(name + "x"));
    }

    public void testDuplicateOrEmptyGroupNameIsRefused() throws Exception {
        open("groups", admin());
        String f = "groups.groupForm.addGroup";
        request("groups.groupForm", new String[] {"cn", "groups.groupForm.viewGroup", "et", "action", "button*groups.groupForm.viewGroup.add", "New"});
        // Administrators already exists, so the save is refused with this message and no second
        // group of that name is stored.
        request("groups.groupForm", new String[] {"cn", f, "et", "action", "button*" + f + ".groupButton", "Save", f + ".groupName", "Administrators"});
        assertEquals("Group Name Already In Use", wm.getWidget(f).getMessage());
        assertEquals(1, security.getGroupCount(new DaoQuery().addProperty(new OperatorEquals("groupName", "Administrators", "AND"))));
        // A name of only a space leaves the form invalid and still shown.
        request("groups.groupForm", new String[] {"cn", f, "et", "action", "button*" + f + ".groupButton", "Save", f + ".groupName", " "});
        assertTrue(((Form) wm.getWidget(f)).isInvalid());
        assertFalse(wm.getWidget(f).isHidden());
    }

    public void testPlainUserHasNoGroupActions() throws Exception {
        // A user with no group sees the groups table without actions, and neither New nor
        // selecting a row opens a form.
        open("groups", newUser(null));
        Table table = (Table) wm.getWidget("groups.groupForm.viewGroup");
        assertTrue(table.getModel().getActionList().isEmpty());
        request("groups.groupForm", new String[] {"cn", "groups.groupForm.viewGroup", "et", "action", "button*groups.groupForm.viewGroup.add", "New"});
        assertTrue(wm.getWidget("groups.groupForm.addGroup").isHidden());
        // administrators is used as a group id here and in testUserIsAddedAndEdited.
        request("groups.groupForm", new String[] {"cn", "groups.groupForm.viewGroup", "et", "sel", "id", "administrators"});
        assertTrue(wm.getWidget("groups.groupForm.editGroup").isHidden());
    }

    public void testUsersPopupPicksUsers() throws Exception {
        User picked = newUser(null);
        open("groups", admin());
        request("groups.groupForm", new String[] {"cn", "groups.groupForm.viewGroup", "et", "action", "button*groups.groupForm.viewGroup.add", "New"});
        UsersSelectBox box = (UsersSelectBox) wm.getWidget("groups.groupForm.addGroup.users");
        // The popup form is addressed by its absolute name, used both as the display run and as
        // the cn of its events.
        String p = box.getPopupForm().getAbsoluteName();
        String t = p + ".popupTable";
        // Filtering by the exact username leaves one row, the picked user.
        request(p, new String[] {"cn", p, "et", "action", "button*" + t + ".filterForm.filter", "Show", t + ".filterForm.username", picked.getUsername()});
        assertEquals(picked.getId(), keys((Table) wm.getWidget(t)));
        // The filter value is posted again with the selection, as both fields arrive together from
        // the popup's form.
        request(p, new String[] {"cn", p, "et", "action", "button*" + t + ".select", "Select", t + ".sel", picked.getId(),
                t + ".filterForm.username", picked.getUsername()});
        // Selecting leaves the box with just the picked id, labelled by the user's first name,
        // Test from newUser.
        assertEquals(Arrays.asList(new String[] {picked.getId()}), Arrays.asList(box.getIds()));
        assertEquals("Test", box.getOptionMap().get(picked.getId()));
    }

    public void testUserIsAddedAndEdited() throws Exception {
        String username = "n" + UuidGenerator.getInstance().getUuid().substring(0, 12);
        open("users", admin());
        request("users.userForm", new String[] {"cn", "users.userForm.viewUser", "et", "action", "button*users.userForm.viewUser.add", "New"});
        String f = "users.userForm.addUser";
        // Putting administrators in the right-hand list of the groups field makes it the new
        // user's group.
        request("users.userForm", new String[] {"cn", f, "et", "action", "button*" + f + ".userButton", "Save", f + ".username", username,
                f + ".password", "secret", f + ".confirmPassword", "secret", f + ".firstName", "Nora", f + ".email1", "nora@example.com",
                f + ".active", "active", f + ".groups.rightSelect", "administrators"});
        User user = (User) security.getUsersByUsername(username).iterator().next();
        assertEquals("Nora", user.getName());
        assertEquals("nora@example.com", user.getProperty("email1"));
        assertEquals("administrators", ((Group) security.getUserGroups(user.getId()).iterator().next()).getId());
        // Locale is set outside the form so the edit below can show that fields the form does not
        // post are kept.
        user.setProperty("locale", "fr");
        security.updateUser(user);

        request("users.userForm", new String[] {"cn", "users.userForm.viewUser", "et", "sel", "id", user.getId()});
        f = "users.userForm.editUser";
        assertEquals("Nora", ((kacang.stdui.TextField) wm.getWidget(f + ".firstName")).getValue());
        // An empty password and confirmation keep the stored password; administrators in the left
        // list and Users in the right one change the membership.
        request("users.userForm", new String[] {"cn", f, "et", "action", "button*" + f + ".userButton", "Save", f + ".username", username,
                f + ".password", "", f + ".confirmPassword", "", f + ".firstName", "Nadia", f + ".active", "active",
                f + ".groups.leftSelect", "administrators", f + ".groups.rightSelect", groupNamed("Users").getId()});
        User edited = security.getUser(user.getId());
        assertEquals("Nadia", edited.getName());
        assertEquals(user.getPassword(), edited.getPassword());
        assertEquals("fr", edited.getProperty("locale"));
        assertEquals("Users", ((Group) security.getUserGroups(user.getId()).iterator().next()).getName());
    }

    public void testUsernameInUseOrPasswordsDifferAreRefused() throws Exception {
        open("users", admin());
        request("users.userForm", new String[] {"cn", "users.userForm.viewUser", "et", "action", "button*users.userForm.viewUser.add", "New"});
        String f = "users.userForm.addUser";
        // Counted first so the end can prove neither refused save added a user.
        int count = security.getUserCount(new DaoQuery());
        // The existing username admin is refused with its own message.
        request("users.userForm", new String[] {"cn", f, "et", "action", "button*" + f + ".userButton", "Save", f + ".username", "admin",
                f + ".password", "a", f + ".confirmPassword", "a"});
        assertEquals("Username Already In Use", wm.getWidget(f).getMessage());
        // A free username with passwords a and b is refused because they differ.
        request("users.userForm", new String[] {"cn", f, "et", "action", "button*" + f + ".userButton", "Save", f + ".username", "someone",
                f + ".password", "a", f + ".confirmPassword", "b"});
        assertEquals("Passwords do not match", wm.getWidget(f).getMessage());
        assertEquals(count, security.getUserCount(new DaoQuery()));
    }

    public void testPermissionAttributeHidesWidget() throws Exception {
        open("log", newUser(null));
        // For a user with no group the log page's table is not created at all, so the lookup gives
        // null rather than a hidden widget.
        assertNull(wm.getWidget("log.table"));
        open("log", admin());
        assertNotNull(wm.getWidget("log.table"));
    }

    public void testLogIsFilteredOpenedAndDeleted() throws Exception {
        User user = newUser(null);
        // A full UUID in the description lets the search find only this entry.
        String marker = "m" + UuidGenerator.getInstance().getUuid();
        // Two entries for one user, one carrying the marker, so the user filter alone gives two
        // and the marker narrows them to one.
        Log.getLog(getClass()).write(new Date(), "element", user.getId(), "Test entry", marker, "10.0.0.1", "session");
        Log.getLog(getClass()).write(new Date(), "element", user.getId(), "Test entry", "other", "10.0.0.1", "session");
        LogService service = (LogService) Application.getInstance().getService(LogService.class);
        Entry entry = (Entry) service.getEntries(new DaoQuery().addProperty(new OperatorEquals("entryDescription", marker, "AND")), 0, -1, null, false).iterator().next();
        assertEquals(2, service.getEntriesCount(new DaoQuery().addProperty(new OperatorEquals("userId", user.getId(), "AND"))));

        open("log", admin());
        Table table = (Table) wm.getWidget("log.table");
        String t = "log.table.filterForm.";
        // Search, user and group filter fields; with selectGroup at -1 the marker and user pick
        // out the one entry.
        request("log.table", new String[] {"cn", "log.table", "et", "action", "button*log.table.filterForm.filter", "Show",
                t + "search", marker, t + "selectUser", user.getId(), t + "selectGroup", "-1"});
        assertEquals(entry.getEntryId(), keys(table));
        // An end date of today in yyyy-MM-dd form still includes the entry written moments ago.
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new Date());
        request("log.table", new String[] {"cn", "log.table", "et", "action", "button*log.table.filterForm.filter", "Show",
                t + "search", marker, t + "selectUser", user.getId(), t + "endField", today, t + "selectGroup", "-1"});
        assertEquals(entry.getEntryId(), keys(table));
        // A start date far in the future with no search leaves no row.
        request("log.table", new String[] {"cn", "log.table", "et", "action", "button*log.table.filterForm.filter", "Show",
                t + "search", "", t + "selectUser", user.getId(), t + "startField", "2999-01-01", t + "endField", "", t + "selectGroup", "-1"});
        assertEquals("", keys(table));
        // With selectUser at -1 and the administrators group chosen, this entry of a user outside
        // that group is left out.
        request("log.table", new String[] {"cn", "log.table", "et", "action", "button*log.table.filterForm.filter", "Show",
                t + "selectUser", "-1", t + "startField", "", t + "endField", "2999-01-01", t + "selectGroup", "administrators"});
        assertFalse(keys(table).contains(entry.getEntryId()));

        // A sel event on the table, run through log.view, shows the entry; the user line reads
        // first name then id in brackets, such as Test [id].
        request("log.view", new String[] {"cn", "log.table", "et", "sel", "entryId", entry.getEntryId()});
        assertEquals(marker, ((LogView) wm.getWidget("log.view")).getEntryDescription().getText());
        assertEquals("Test [" + user.getId() + "]", ((LogView) wm.getWidget("log.view")).getUser().getText());

        // The filter fields are posted again with Delete; deleting the marker entry leaves the
        // user's other entry, so the count drops from 2 to 1.
        request("log.table", new String[] {"cn", "log.table", "et", "action", "button*log.table.delete", "Delete", "log.table.sel", entry.getEntryId(),
                t + "selectUser", user.getId(), t + "endField", "", t + "selectGroup", "-1"});
        assertEquals(1, service.getEntriesCount(new DaoQuery().addProperty(new OperatorEquals("userId", user.getId(), "AND"))));
    }

    public void testJobsAreListedPagedAndDeleted() throws Exception {
        SchedulingService scheduling = (SchedulingService) Application.getInstance().getService(SchedulingService.class);
        // A start a year ahead, checked per row below to show the table reports each schedule's
        // stored start time.
        Calendar nextYear = Calendar.getInstance();
        nextYear.add(Calendar.YEAR, 1);
        // A unique group lets the three jobs be told apart from any other scheduled jobs.
        String group = "g" + UuidGenerator.getInstance().getUuid().substring(0, 12);
        for (int i = 0; i < 3; i++) {
            DummyJob job = new DummyJob();
            job.setId(group + ".job" + i);
            JobSchedule schedule = new JobSchedule("job" + i, JobSchedule.DAILY);
            schedule.setGroup(group);
            schedule.setStartTime(nextYear.getTime());
            scheduling.scheduleJob(job, schedule);
        }
        open("jobs", admin());
        Table table = (Table) wm.getWidget("jobs.table");
        // Two rows per page forces at least two pages for the three jobs.
        table.setPageSize(2);
        List rows = new ArrayList();
        // Page 1 is always fetched; each further page runs while the rows before it, (page-1)*2,
        // are fewer than the total read after the last request. With 5 rows it fetches pages 1, 2
        // and 3 and stops at 4, since 6 is not below 5.
        for (int page = 1; page == 1 || (page - 1) * 2 < table.getModel().getTotalRowCount(); page++) {
            request("jobs.table", new String[] {"cn", "jobs.table", "et", "page", "page", String.valueOf(page)});
            Collection pageRows = table.getModel().getTableRows();
            assertTrue(pageRows.size() <= 2);
            for (Iterator i = pageRows.iterator(); i.hasNext();) {
                JobSchedule schedule = (JobSchedule) i.next();
                // Full names from all pages are collected, since the three jobs may fall on
                // different pages.
                rows.add(schedule.getFullName());
                if (schedule.getGroup().equals(group)) {
                    assertEquals(nextYear.get(Calendar.YEAR), yearOf(schedule.getStartTime()));
                }
            }
        }
        assertTrue(rows.containsAll(Arrays.asList(new String[] {group + ".job0", group + ".job1", group + ".job2"})));
        // Deletes by full name; the remaining short names are sorted through a TreeSet so the
        // comparison does not depend on their order.
        request("jobs.table", new String[] {"cn", "jobs.table", "et", "action", "button*jobs.table.delete", "Delete", "jobs.table.sel", group + ".job1"});
        assertEquals(Arrays.asList(new String[] {"job0", "job2"}), new ArrayList(new java.util.TreeSet(Arrays.asList(scheduling.getJobScheduleNames(group)))));
        // deleteJobTask gets a fresh DummyJob carrying only the id, and removes the two jobs left.
        scheduling.deleteJobTask(job(group + ".job0"));
        scheduling.deleteJobTask(job(group + ".job2"));
    }

    private DummyJob job(String id) {
        DummyJob job = new DummyJob();
        job.setId(id);
        return job;
    }

    private int yearOf(Date date) {
        // Uses the default time zone, the same as the nextYear calendar it is compared with.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }
}
