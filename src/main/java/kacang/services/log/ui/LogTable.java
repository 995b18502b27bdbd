/*
 * Shows log entries in a paged, sortable table with date-range, user, group and free-text filters,
 * and offers a delete action when the user has permission. init builds the LogModel. Each request
 * then calls refresh, which reloads the user and group select boxes from SecurityService. The
 * model turns the filter widgets into a DaoQuery through generateQuery. Both getTableRows and
 * getTotalRowCount use that query with LogService, so the listed page and the total count always
 * apply the same filter.
 */
package kacang.services.log.ui;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import kacang.Application;
import kacang.model.DaoQuery;
import kacang.model.operator.OperatorEquals;
import kacang.model.operator.OperatorGreaterThan;
import kacang.model.operator.OperatorIn;
import kacang.model.operator.OperatorLessThan;
import kacang.model.operator.OperatorLike;
import kacang.model.operator.OperatorParenthesis;
import kacang.services.log.LogException;
import kacang.services.log.LogService;
import kacang.services.security.Group;
import kacang.services.security.SecurityException;
import kacang.services.security.SecurityService;
import kacang.services.security.User;
import kacang.stdui.DatePopupField;
import kacang.stdui.SelectBox;
import kacang.stdui.Table;
import kacang.stdui.TableAction;
import kacang.stdui.TableColumn;
import kacang.stdui.TableDateFormat;
import kacang.stdui.TableFilter;
import kacang.stdui.TableModel;
import kacang.stdui.TextField;
import kacang.ui.Event;
import kacang.ui.Forward;
import kacang.util.Log;

import org.apache.commons.collections.SequencedHashMap;

public class LogTable extends Table {
    /**
     * Null until init runs, so onRequest depends on init having been called first.
     */
    private LogModel model;

    public LogTable() {}

    public LogTable(String name) {
        super(name);
    }

    public void init() {
        super.init();

        setWidth("95%");
        // The LogModel constructor reads the current user through this table's widget manager. The
        // delete button and the date links therefore reflect the user who is present when init
        // runs.
        model = new LogModel();
        setModel(model);
    }

    public void onRequest(Event evt) {
        // Rebuilds the user and group option lists on every request, so users and groups added
        // since the last request show up in the filters.
        model.refresh();
    }

    /**
     * Column keys match the properties of the entries that LogService returns, except userName,
     * whose sorting getSort redirects.
     */
    public class LogModel extends TableModel {
        public LogModel() {
            TableColumn columnDate = new TableColumn("entryDate", "Date");
            columnDate.setFormat(new TableDateFormat("yyyy-MM-dd HH:mm:ss"));
            addColumn(columnDate);
            addColumn(new TableColumn("userName", "User"));
            addColumn(new TableColumn("entryLabel", "Operation"));
            addColumn(new TableColumn("entryIp", "IP Address"));

            DatePopupField startField = new DatePopupField("startField");
            startField.setOptional(true);
            DatePopupField endField = new DatePopupField("endField");
            endField.setOptional(true);
            SelectBox selectUser = new SelectBox("selectUser");
            // The key "-1" marks "no filter". generateQuery adds no condition while this key is
            // selected, and refresh keeps it as the first option.
            selectUser.addOption("-1", "Filter Users");
            selectUser.setSelectedOption("-1");
            SelectBox selectGroup = new SelectBox("selectGroup");
            selectGroup.addOption("-1", "Filter Groups");
            selectGroup.setSelectedOption("-1");

            TableFilter startDate = new TableFilter("startDate");
            TableFilter endDate = new TableFilter("endDate");
            TableFilter userSelect = new TableFilter("userSelect");
            TableFilter groupSelect = new TableFilter("groupSelect");
            startDate.setWidget(startField);
            endDate.setWidget(endField);
            userSelect.setWidget(selectUser);
            groupSelect.setWidget(selectGroup);

            addFilter(startDate);
            addFilter(endDate);
            addFilter(userSelect);
            addFilter(groupSelect);
            // generateQuery reads this filter's widget as a TextField holding the search text.
            addFilter(new TableFilter("search"));


            // add buttons with permission
            SecurityService service = (SecurityService) Application.getInstance().getService(SecurityService.class);
            User user = LogTable.this.getWidgetManager().getUser();
            try {
                // If either permission check throws, the remaining check is skipped. In that case
                // no delete button or link is added beyond what was already set, and the error is
                // only logged.
                if (service.hasPermission(user.getId(), LogService.PERMISSION_OPERATION_DELETE, LogService.class.getName(), null)) {
                    addAction(new TableAction("delete", "Delete"));
                }
                if (service.hasPermission(user.getId(), LogService.PERMISSION_OPERATION_VIEW, LogService.class.getName(), null)) {
                    // Turns each date cell into a link that carries the row's entryId. Only users
                    // with view permission get this link.
                    columnDate.setUrlParam("entryId");
                }
            }
            catch (SecurityException e) {
                Log.getLog(getClass()).error("Error processing LogTable permission for user " + user.getId(), e);
            }
        }

        /**
         * Deletes the selected entries one at a time. A failure on one key is logged and the loop
         * goes on to the next key, so a partial delete is possible. The forward always comes from
         * the superclass.
         */
        public Forward processAction(Event evt, String action, String[] selectedKeys) {
            if ("delete".equals(action)) {
                LogService service = (LogService) Application.getInstance().getService(LogService.class);
                for (int i=0; i<selectedKeys.length; i++) {
                    try {
                        service.deleteEntry(selectedKeys[i]);
                    }
                    catch (LogException e) {
                        Log.getLog(getClass()).error("Error deleting entry " + selectedKeys[i], e);
                    }
                }
            }
            return super.processAction(evt, action, selectedKeys);
        }

        public Collection getTableRows() {
            Collection list = new ArrayList();
            try {
                // When no sort is chosen, newest entries come first. Because getSort is
                // overridden, this check sees the mapped value.
                if (getSort() == null || "".equals(getSort())) {
                    setSort("entryDate");
                    setDesc(true);
                }

                LogService service = (LogService) Application.getInstance().getService(LogService.class);
                // getStart is the row offset and getRows is the page size. On a LogException the
                // empty list created above is returned, so the table shows no rows instead of
                // failing.
                list = service.getEntries(generateQuery(), getStart(), getRows(), getSort(), isDesc());
            }
            catch (LogException e) {
                Log.getLog(getClass()).error("Error while retrieving entries", e);
            }
            return list;
        }

        /**
         * Uses the same generateQuery as getTableRows so the pager's total matches the filtered
         * rows. Returns 0 when the count fails.
         */
        public int getTotalRowCount() {
            int count = 0;
            try {
                LogService service = (LogService) Application.getInstance().getService(LogService.class);
                count = service.getEntriesCount(generateQuery());
            }
            catch (LogException e) {
                Log.getLog(getClass()).error("Error while retrieving entries", e);
            }
            return count;
        }

        /**
         * The entryId values from this key arrive as selectedKeys in processAction and are passed
         * to deleteEntry.
         */
        public String getTableRowKey() {
            return "entryId";
        }

        /**
         * Every condition is joined with AND, so the filters narrow one another. Each multi-part
         * condition sits in its own parentheses so that its internal ORs do not leak into the
         * other filters.
         */
        protected DaoQuery generateQuery() {
            DaoQuery query = new DaoQuery();

            DatePopupField startDate = (DatePopupField) getFilter("startDate").getWidget();
            if (startDate.getDate() != null) {
                // Equals OR greater-than together give "on or after" the chosen start date.
                OperatorParenthesis parenthesisStart = new OperatorParenthesis("AND");
                parenthesisStart.addOperator(new OperatorEquals("entryDate", startDate.getDate(), null));
                parenthesisStart.addOperator(new OperatorGreaterThan("entryDate", startDate.getDate(), "OR"));
                query.addProperty(parenthesisStart);
            }
            DatePopupField endDate = (DatePopupField) getFilter("endDate").getWidget();
            if (endDate.getDate() != null) {
                OperatorParenthesis parenthesisEnd = new OperatorParenthesis("AND");
                // the end day is taken whole: anything before the next midnight
                Calendar nextDay = Calendar.getInstance();
                nextDay.setTime(endDate.getDate());
                nextDay.add(Calendar.DAY_OF_MONTH, 1);
                // Combined with the next-day bound below, an end date at midnight of day D admits
                // any entryDate from that moment up to, but not including, midnight of D+1.
                parenthesisEnd.addOperator(new OperatorEquals("entryDate", endDate.getDate(), null));
                parenthesisEnd.addOperator(new OperatorLessThan("entryDate", nextDay.getTime(), "OR"));
                query.addProperty(parenthesisEnd);
            }
            // A non-empty text matches when any one of label, description or IP address satisfies
            // the LIKE condition. Null or empty text adds no condition.
            String search = (String)((TextField) getFilter("search").getWidget()).getValue();
            if (search != null && !"".equals(search)) {
                OperatorParenthesis parenthesisSearch = new OperatorParenthesis("AND");
                parenthesisSearch.addOperator(new OperatorLike("entryLabel", search, null));
                parenthesisSearch.addOperator(new OperatorLike("entryDescription", search, "OR"));
                parenthesisSearch.addOperator(new OperatorLike("entryIp", search, "OR"));
                query.addProperty(parenthesisSearch);
            }
            String user = "-1";
            // Only the first selected key is used. An empty selection is treated like "-1".
            Map selectUser = ((SelectBox) getFilter("userSelect").getWidget()).getSelectedOptions();
            if (selectUser.size() > 0) {
                user = (String)selectUser.keySet().iterator().next();
            }
            if (!"-1".equals(user)) {
                query.addProperty(new OperatorEquals("userId", user, "AND"));
            }
            String group = "-1";
            Map selectedGroup = ((SelectBox) getFilter("groupSelect").getWidget()).getSelectedOptions();
            if (selectedGroup.size() > 0) {
                group = (String)selectedGroup.keySet().iterator().next();
            }
            // A group is turned into an IN list of its members' user ids, for example members u1
            // and u2 give userId IN (u1, u2). A group with no members, or a SecurityException,
            // adds no condition, so the group filter then passes every entry.
            if (!"-1".equals(group)) {
                SecurityService service = (SecurityService) Application.getInstance().getService(SecurityService.class);
                try {
                    Collection users = service.getGroupUsers(group);
                    if (users.size() > 0) {
                        Collection userId = new ArrayList();
                        for (Iterator i=users.iterator(); i.hasNext(); ) {
                            userId.add(((User)i.next()).getId());
                        }
                        query.addProperty(new OperatorIn("userId", userId.toArray(), "AND"));
                    }
                }
                catch (SecurityException e) {
                    Log.getLog(getClass()).error("Error retrieving users in group " + group, e);
                }
            }

            return query;
        }

        /**
         * Users are ordered by firstName and groups by groupName. SequencedHashMap keeps insertion
         * order, so the "-1" placeholder stays first, followed by the service's order. On a
         * SecurityException the previous option maps stay in place.
         */
        protected void refresh() {
            SecurityService service = (SecurityService) Application.getInstance().getService(SecurityService.class);
            try {
                Collection users = service.getUsers(new DaoQuery(), 0, -1, "firstName", false);
                Map userMap = new SequencedHashMap();
                userMap.put("-1", "Filter Users");
                for (Iterator i=users.iterator(); i.hasNext(); ) {
                    User user = (User) i.next();
                    userMap.put(user.getId(), user.getName());
                }
                Collection groups = service.getGroups(new DaoQuery(), 0, -1, "groupName", false);
                Map groupMap = new SequencedHashMap();
                groupMap.put("-1", "Filter Groups");
                for (Iterator i=groups.iterator(); i.hasNext(); ) {
                    Group group = (Group) i.next();
                    groupMap.put(group.getId(), group.getName());
                }

                ((SelectBox) getFilter("userSelect").getWidget()).setOptionMap(userMap);
                ((SelectBox) getFilter("groupSelect").getWidget()).setOptionMap(groupMap);
            }
            catch (SecurityException e) {
                Log.getLog(getClass()).error("Error refreshing LogTable", e);
            }
        }

        /**
         * The DAO queries select no userName column, so a request to sort the User column is sent
         * as userId. That column therefore sorts by id, not by displayed name.
         */
        public String getSort() {
            // pre-process and map userName -> userId
            return ("userName".equals(super.getSort()) ? "userId" : super.getSort());
        }
    }
}
