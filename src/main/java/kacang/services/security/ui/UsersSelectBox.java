/*
 * Lets a page pick users through a popup table and shows the picked users as labelled options. The
 * popup's model lists users filtered by a username pattern and offers a select action.
 * generateOptionMap turns the chosen ids into labels with one query. It uses the username when
 * showUsername is set, and the name from User.getName otherwise. Ids whose users are not found are
 * dropped from the options.
 */
package kacang.services.security.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kacang.Application;
import kacang.model.DaoQuery;
import kacang.model.operator.OperatorIn;
import kacang.model.operator.OperatorLike;
import kacang.services.security.SecurityException;
import kacang.services.security.SecurityService;
import kacang.services.security.User;
import kacang.stdui.PopupSelectBox;
import kacang.stdui.PopupSelectBoxTable;
import kacang.stdui.PopupSelectBoxTableModel;
import kacang.stdui.Table;
import kacang.stdui.TableAction;
import kacang.stdui.TableColumn;
import kacang.stdui.TableFilter;
import kacang.util.Log;

import org.apache.commons.collections.SequencedHashMap;

/**
 * A popup selector of users: its popup lists and filters the users, and the
 * picked ones become this box's options, labelled by name or by username.
 */
public class UsersSelectBox extends PopupSelectBox {
    /**
     * False by default, so labels are the user's first and last name, or the username when both
     * are missing.
     */
    private boolean showUsername;

    public UsersSelectBox() {
    }

    public UsersSelectBox(String name) {
        super(name);
    }

    protected Table initPopupTable() {
        // Supplies the popup's table; the table sets its model in its own init.
        return new UsersSelectBoxTable();
    }

    /**
     * Maps each id to its user's label, in the order of the ids.
     */
    protected Map generateOptionMap(String[] ids) {
        Map optionMap = new SequencedHashMap();
        // Null or no ids return an empty map without querying.
        if (ids == null || ids.length == 0) {
            return optionMap;
        }
        Map labels = new HashMap();
        try {
            DaoQuery query = new DaoQuery();
            // A single IN query fetches every requested id at once instead of one lookup per id.
            query.addProperty(new OperatorIn("id", ids, "AND"));
            Collection users = getSecurityService().getUsers(query, 0, -1, null, false);
            for (Iterator i = users.iterator(); i.hasNext();) {
                User user = (User) i.next();
                // Labels are gathered in a plain map first, because the query passes no sort and
                // its order may differ from the order of the ids.
                labels.put(user.getId(), showUsername ? user.getUsername() : user.getName());
            }
        }
        catch (SecurityException e) {
            // On a read error labels stays empty, so every id is dropped and the returned map is
            // empty.
            Log.getLog(getClass()).error("Error reading users", e);
        }
        // Walking the ids restores the caller's order and drops unknown ids. For ids b, a, x where
        // only a and b are found, the result is b then a.
        for (int i = 0; i < ids.length; i++) {
            if (labels.containsKey(ids[i])) {
                optionMap.put(ids[i], labels.get(ids[i]));
            }
        }
        return optionMap;
    }

    protected SecurityService getSecurityService() {
        return (SecurityService) Application.getInstance().getService(SecurityService.class);
    }

    public boolean isShowUsername() {
        return showUsername;
    }

    public void setShowUsername(boolean showUsername) {
        this.showUsername = showUsername;
    }

    public class UsersSelectBoxTable extends PopupSelectBoxTable {
        public void init() {
            super.init();
            setModel(new UsersSelectBoxTableModel());
        }
    }

    public class UsersSelectBoxTableModel extends PopupSelectBoxTableModel {
        public UsersSelectBoxTableModel() {
            Application app = Application.getInstance();
            addColumn(new TableColumn("username", app.getMessage("security.label.username", "Username")));
            addColumn(new TableColumn("name", app.getMessage("security.label.name", "Name")));
            addFilter(new TableFilter("username"));
            addAction(new TableAction(FORWARD_SELECT, app.getMessage("security.label.select", "Select")));
        }

        protected DaoQuery generateQuery() {
            DaoQuery query = new DaoQuery();
            query.addProperty(new OperatorLike("username", getFilterValue("username"), "AND"));
            return query;
        }

        public Collection getTableRows() {
            try {
                // Sorting by the name column sorts by first name, as the user table does.
                String sort = "name".equals(getSort()) ? "firstName" : getSort();
                return getSecurityService().getUsers(generateQuery(), getStart(), getRows(), sort, isDesc());
            }
            catch (SecurityException e) {
                Log.getLog(getClass()).error("Error reading users", e);
                // A read error gives an empty page, and a counting error gives a total of 0, so
                // the popup still renders.
                return new ArrayList();
            }
        }

        public int getTotalRowCount() {
            try {
                return getSecurityService().getUserCount(generateQuery());
            }
            catch (SecurityException e) {
                Log.getLog(getClass()).error("Error counting users", e);
                return 0;
            }
        }

        public String getTableRowKey() {
            // Rows are keyed by the user's id, the property generateOptionMap queries with.
            return "id";
        }
    }
}
