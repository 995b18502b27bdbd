/*
 * A paged, filterable table of security groups, backed by the security service. Its model builds
 * columns, per-permission actions and two filters when it is constructed. The same filter-derived
 * query then drives both the row fetch and the total count. A delete action removes each selected
 * group and writes an audit log entry, then defers to the base table handling.
 */
package kacang.services.security.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import kacang.Application;
import kacang.model.DaoQuery;
import kacang.model.operator.OperatorEquals;
import kacang.model.operator.OperatorLike;
import kacang.services.security.Group;
import kacang.services.security.SecurityService;
import kacang.services.security.User;
import kacang.stdui.SelectBox;
import kacang.stdui.Table;
import kacang.stdui.TableAction;
import kacang.stdui.TableBooleanFormat;
import kacang.stdui.TableColumn;
import kacang.stdui.TableFilter;
import kacang.stdui.TableFormat;
import kacang.stdui.TableModel;
import kacang.ui.Event;
import kacang.ui.Forward;
import kacang.ui.WidgetManager;
import kacang.util.Log;

public class GroupTable extends Table {

    public GroupTable() {
    }

    public GroupTable(String name) {
        super(name);
    }

    /**
     * The model is created after super.init(). Its constructor reads this table's widget manager,
     * so the table must already be attached when init is called.
     */
    public void init() {
        super.init();
        setWidth("100%");
        setModel(new GroupTableModel());
    }

    public class GroupTableModel extends TableModel {

        /**
         * Columns and actions are fixed when the model is constructed, using the permissions of
         * the user present at that moment. A change in permissions shows only after init runs
         * again.
         */
        public GroupTableModel() {
            Application app = Application.getInstance();

            TableColumn groupNameColumn = new TableColumn("groupName", app.getMessage("security.label.name", "Name"));
            addColumn(groupNameColumn);

            String contextPath = (String) GroupTable.this.getWidgetManager().getAttribute(WidgetManager.CONTEXT_PATH);
            // A true value renders a check image under the context path, and a false value renders
            // as an empty cell.
            TableFormat booleanFormat = new TableBooleanFormat("<img src=\"" + contextPath + "/common/table/booleantrue.gif\">", "");
            TableColumn activeColumn = new TableColumn("active", app.getMessage("security.label.active", "Active"));
            activeColumn.setFormat(booleanFormat);
            addColumn(activeColumn);

            SecurityService securityService = (SecurityService) Application.getInstance().getService(SecurityService.class);
            User currentUser = GroupTable.this.getWidgetManager().getUser();
            try {
                // Rows become links carrying the group id as "id", which GroupForm reads when a
                // row is selected.
                if (securityService.hasPermission(currentUser.getId(), "kacang.services.security.Group.update", null, null)) {
                    // only add urlParam if user has permission to update
                    groupNameColumn.setUrlParam("id");
                }

                if (securityService.hasPermission(currentUser.getId(), "kacang.services.security.Group.add", null, null)) {
                    // only add add action if user has permission to add
                    TableAction a = new TableAction("add", app.getMessage("security.label.newGroup", "New Group"));
                    addAction(a);
                }

                if (securityService.hasPermission(currentUser.getId(), "kacang.services.security.Group.delete", null, null)) {
                    // only add delete action if user has permission to delete
                    TableAction a = new TableAction("delete", app.getMessage("security.label.delete", "Delete"), app.getMessage("security.message.deleteGroup", "Are You Sure You Want To Delete These Group(s) ?"));
                    addAction(a);
                }
            } catch (Exception ex) {
                // If a permission lookup fails, the actions not yet added are left out, but the
                // filters below are still added.
                Log.getLog(GroupTable.class).error(ex.toString(), ex);
            }

            // The name filter is always present. Its value is passed to a LIKE operator even when
            // it is empty.
            TableFilter nameFilter = new TableFilter("groupName", "groupName");
            TableFilter activeFilter = new TableFilter("active", "Active");
            SelectBox activeSelect = new SelectBox();
            // "-1" is the placeholder choice and is treated in generateDaoProperties as no filter
            // on active state.
            activeSelect.addOption("-1", app.getMessage("security.label.filterState", "Filter State"));
            activeSelect.addOption("1", app.getMessage("security.label.active", "Active"));
            activeSelect.addOption("0", app.getMessage("security.label.pending", "Pending"));
            activeSelect.setMultiple(false);
            activeFilter.setWidget(activeSelect);

            addFilter(nameFilter);
            addFilter(activeFilter);
        }

        /**
         * Returns an empty list if the service call fails, so the table renders with no rows
         * instead of an error.
         */
        public Collection getTableRows() {
            Collection rows = new ArrayList();
            SecurityService securityService = (SecurityService) Application.getInstance().getService(SecurityService.class);
            try {
                rows = securityService.getGroups(generateDaoProperties(), getStart(), getRows(), getSort(), isDesc());
            } catch (Exception ex) {
                Log.getLog(GroupTable.class).error(ex.toString(), ex);
            }
            return rows;
        }

        /**
         * Uses the same query as getTableRows so paging agrees with the filtered rows; it yields 0
         * on failure.
         */
        public int getTotalRowCount() {
            int count = 0;
            try {
                SecurityService securityService = (SecurityService) Application.getInstance().getService(SecurityService.class);
                count = securityService.getGroupCount(generateDaoProperties());
            } catch (Exception ex) {
                Log.getLog(GroupTable.class).error(ex.toString(), ex);
            }
            return count;
        }


        /**
         * Builds the filter query joined with AND. Example: choosing Pending gives the collection
         * ["0"], so strActive is "0" and the query gets active = "0" in addition to the name LIKE.
         * Choosing Filter State gives "-1", and no active condition is added.
         */
        private DaoQuery generateDaoProperties() {
            DaoQuery query = new DaoQuery();
            OperatorLike op1 = new OperatorLike("groupName", getFilterValue("groupName"), "AND");
            query.addProperty(op1);

            // Only the first selected value is used; the select box is single-choice.
            Collection active = (Collection) getFilterValue("active");
            String strActive = "";
            if (active != null && !active.isEmpty())
                strActive = (String) active.iterator().next();

            if (!"".equals(strActive) && !"-1".equals(strActive)) {
                OperatorEquals op2 = new OperatorEquals("active", strActive, "AND");
                query.addProperty(op2);
            }
            return query;
        }

        /**
         * Selected row keys passed to processAction are the group ids.
         */
        public String getTableRowKey() {
            return "id";
        }

        /**
         * Each selected group is handled separately. A failure on one id is logged with that id
         * and the loop moves on to the next.
         */
        public Forward processAction(Event evt, String action, String[] selectedKeys) {
            if ("delete".equals(action)) {
                SecurityService securityService = (SecurityService) Application.getInstance().getService(SecurityService.class);
                for (int i = 0; i < selectedKeys.length; i++) {
                    try {
                        // The group is read before removal so its name and id are still available
                        // for the log messages.
                        Group group = securityService.getGroup(selectedKeys[i]);
                        securityService.removeGroup(selectedKeys[i]);

                        User currentUser = GroupTable.this.getWidgetManager().getUser();

                        Log.getLog(getClass()).info("Group [id:" + group.getId()
                                + ",name:" + group.getName() + "] deleted by [" + currentUser.getUsername() + "] on " + new Date());
                        Log.getLog(getClass()).write(new Date(),
                                group.getId(),
                                currentUser.getId(),
                                "Security: Group deleted",
                                "Group " + group.getName() + " with ID " + group.getId() + " deleted successfully",
                                evt.getRequest().getRemoteAddr(),
                                evt.getRequest().getSession().getId());
                    } catch (Exception ex) {
                        Log.getLog(GroupTable.class).error("Error deleting group id " + selectedKeys[i], ex);
                    }
                }
            }
            // The base table handling runs for every action, including after deletes.
            return super.processAction(evt, action, selectedKeys);
        }
    }
}
