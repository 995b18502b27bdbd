package kacang.stdui;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kacang.ui.Event;
import kacang.ui.Forward;
import kacang.ui.Widget;

/**
 * The rows of a table, with its columns, filters and actions. The table sets the
 * first row (start), the number of rows (negative for all) and the sort.
 */
public abstract class TableModel implements Serializable {
    private Table table;
    private int start;
    private int rows;
    private String sort;
    private boolean desc;
    private List columnList = new ArrayList();
    private List filterList = new ArrayList();
    private List actionList = new ArrayList();

    public Table getTable() {
        return table;
    }

    public void setTable(Table table) {
        this.table = table;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getRows() {
        return rows;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public boolean isDesc() {
        return desc;
    }

    public void setDesc(boolean desc) {
        this.desc = desc;
    }

    public Collection getColumnList() {
        return columnList;
    }

    public void addColumn(TableColumn column) {
        columnList.add(column);
    }

    public Collection getFilterList() {
        return filterList;
    }

    public void addFilter(TableFilter filter) {
        filterList.add(filter);
    }

    public TableFilter getFilter(String name) {
        for (Iterator i = filterList.iterator(); i.hasNext();) {
            TableFilter filter = (TableFilter) i.next();
            if (filter.getProperty().equals(name)) {
                return filter;
            }
        }
        return null;
    }

    /**
     * Gets the value of a filter's widget: a String for a text field, a List for a select box.
     */
    public Object getFilterValue(String name) {
        TableFilter filter = getFilter(name);
        Widget widget = filter != null ? filter.getWidget() : null;
        return widget instanceof FormField ? ((FormField) widget).getValue() : null;
    }

    public Collection getActionList() {
        return actionList;
    }

    public void addAction(TableAction action) {
        actionList.add(action);
    }

    /**
     * Runs an action on the rows of the selected keys; returns where to go, or null.
     */
    public Forward processAction(Event evt, String action, String[] selectedKeys) {
        return null;
    }

    public abstract int getTotalRowCount();

    public abstract Collection getTableRows();

    /**
     * Gets the row property that is the key of a row.
     */
    public abstract String getTableRowKey();
}
