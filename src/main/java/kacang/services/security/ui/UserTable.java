/*
 * Shows users in a paged table of username and name, filtered by a username pattern. init installs
 * UserTableModel, whose constructor checks the viewing user's permissions once. Those checks
 * decide whether usernames link by the row's id and whether the add action appears. getTableRows
 * and getTotalRowCount both query the security service with the same filter, so the page and the
 * total agree.
 */
package kacang.services.security.ui;

import java.util.ArrayList;
import java.util.Collection;

import kacang.Application;
import kacang.model.DaoQuery;
import kacang.model.operator.OperatorLike;
import kacang.services.security.SecurityService;
import kacang.services.security.User;
import kacang.stdui.Table;
import kacang.stdui.TableAction;
import kacang.stdui.TableColumn;
import kacang.stdui.TableFilter;
import kacang.stdui.TableModel;
import kacang.util.Log;

/**
 * Lists the users; their names link to the edit form and the add action opens the add
 * form, each for a user holding the permission.
 */
public class UserTable extends Table {

    public UserTable() {
    }

    public UserTable(String name) {
        super(name);
    }

    public void init() {
        super.init();
        setWidth("100%");
        // The model's constructor reads the viewing user through this table's widget manager, so
        // the model is created in init.
        setModel(new UserTableModel());
    }

    public class UserTableModel extends TableModel {

        public UserTableModel() {
            Application app = Application.getInstance();
            TableColumn usernameColumn = new TableColumn("username", app.getMessage("security.label.username", "Username"));
            addColumn(usernameColumn);
            addColumn(new TableColumn("name", app.getMessage("security.label.name", "Name")));

            SecurityService securityService = (SecurityService) app.getService(SecurityService.class);
            // The inner class reaches the outer table's widget manager to find who is viewing the
            // list.
            User currentUser = UserTable.this.getWidgetManager().getUser();
            try {
                if (securityService.hasPermission(currentUser.getId(), "kacang.services.security.User.update", null, null)) {
                    // With the update permission, the username column links with the row's id as a
                    // parameter; without it, usernames are plain text.
                    usernameColumn.setUrlParam("id");
                }
                if (securityService.hasPermission(currentUser.getId(), "kacang.services.security.User.add", null, null)) {
                    addAction(new TableAction("add", app.getMessage("security.label.newUser", "New User")));
                }
            }
            catch (Exception ex) {
                // If a permission check throws, the checks after it are skipped, and only the
                // links or actions granted before the failure remain.
                Log.getLog(UserTable.class).error(ex.toString(), ex);
            }
            addFilter(new TableFilter("username"));
        }

        private DaoQuery generateQuery() {
            DaoQuery query = new DaoQuery();
            // Both the rows and the count use this query, so the total matches the rows being
            // paged.
            query.addProperty(new OperatorLike("username", getFilterValue("username"), "AND"));
            return query;
        }

        public Collection getTableRows() {
            try {
                SecurityService securityService = (SecurityService) Application.getInstance().getService(SecurityService.class);
                return securityService.getUsers(generateQuery(), getStart(), getRows(), getSort(), isDesc());
            }
            catch (Exception ex) {
                Log.getLog(UserTable.class).error(ex.toString(), ex);
                // On failure the table shows no rows instead of an error, and the count likewise
                // falls back to 0.
                return new ArrayList();
            }
        }

        public int getTotalRowCount() {
            try {
                SecurityService securityService = (SecurityService) Application.getInstance().getService(SecurityService.class);
                return securityService.getUserCount(generateQuery());
            }
            catch (Exception ex) {
                Log.getLog(UserTable.class).error(ex.toString(), ex);
                return 0;
            }
        }

        public String getSort() {
            // the name is not a column: it sorts by the first name
            return "name".equals(super.getSort()) ? "firstName" : super.getSort();
        }

        public String getTableRowKey() {
            // Rows are keyed by the user's id, the same value the username link passes.
            return "id";
        }
    }
}
