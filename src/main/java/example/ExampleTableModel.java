/*
 * Serves an in-memory list of fruit rows to a stdui table. The constructor builds eight rows and
 * declares the columns, the name filter and the delete action. Each call to getFilteredRows
 * filters and sorts the shared list afresh, and getTableRows cuts the current page from the
 * result. processAction removes rows from that same list. Rows are maps keyed by column name, and
 * the "id" entry is the key the table sends back for selected rows.
 */
package example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kacang.stdui.TableAction;
import kacang.stdui.TableBooleanFormat;
import kacang.stdui.TableColumn;
import kacang.stdui.TableDateFormat;
import kacang.stdui.TableFilter;
import kacang.stdui.TableModel;
import kacang.ui.Event;
import kacang.ui.Forward;

/**
 * The rows of the example page's table: fruits kept in memory, filtered by name,
 * sorted by any column and deleted by the "delete" action.
 */
public class ExampleTableModel extends TableModel {
    /**
     * The backing list of row maps, shared by every read and by delete, so a deletion lasts as
     * long as this model object.
     */
    private List rows = new ArrayList();

    public ExampleTableModel() {
        String[] names = {"Apple", "Banana", "Cherry", "Durian", "Elderberry", "Fig", "Grape", "Honeydew"};
        for (int i = 0; i < names.length; i++) {
            Map row = new HashMap();
            // Ids are 1-based Strings so that they equal the selected keys, which arrive as
            // Strings.
            row.put("id", String.valueOf(i + 1));
            row.put("name", names[i]);
            Calendar date = Calendar.getInstance();
            // Each fruit is picked three days after the one before it: i = 3 gives day 10 of the
            // month.
            date.set(2026, Calendar.JANUARY, 1 + i * 3, 0, 0, 0);
            row.put("date", date.getTime());
            // Rows at even positions (Apple, Cherry, Elderberry, Grape) are ripe.
            row.put("ripe", Boolean.valueOf(i % 2 == 0));
            rows.add(row);
        }
        TableColumn name = new TableColumn("name", "Name");
        name.setUrlParam("id");
        addColumn(name);
        TableColumn date = new TableColumn("date", "Picked");
        date.setFormat(new TableDateFormat("dd MMM yyyy"));
        addColumn(date);
        TableColumn ripe = new TableColumn("ripe", "Ripe");
        ripe.setFormat(new TableBooleanFormat("yes", "no"));
        addColumn(ripe);
        addFilter(new TableFilter("name", "Name"));
        addAction(new TableAction("delete", "Delete", "Delete the selected rows?"));
    }

    protected List getFilteredRows() {
        Object filter = getFilterValue("name");
        List filtered = new ArrayList();
        for (Iterator i = rows.iterator(); i.hasNext();) {
            Map row = (Map) i.next();
            // A null filter keeps every row. Otherwise the match is a case-insensitive substring:
            // "ERR" keeps Cherry and Elderberry, and an empty filter keeps all rows, since
            // indexOf("") is 0.
            if (filter == null || ((String) row.get("name")).toLowerCase().indexOf(filter.toString().toLowerCase()) >= 0) {
                filtered.add(row);
            }
        }
        if (getSort() != null) {
            Collections.sort(filtered, new Comparator() {
                public int compare(Object o1, Object o2) {
                    // The sort key is the column name, and the values' own compareTo decides the
                    // order: names alphabetically, dates by time, false before true. Descending
                    // order negates the result.
                    int result = ((Comparable) ((Map) o1).get(getSort())).compareTo(((Map) o2).get(getSort()));
                    return isDesc() ? -result : result;
                }
            });
        }
        return filtered;
    }

    public Collection getTableRows() {
        List filtered = getFilteredRows();
        // A negative page size turns paging off and shows every row from start. For example, 8
        // rows with start 5 and 5 rows per page give end = min(8, 10) = 8, which is rows 5 to 7.
        int end = getRows() < 0 ? filtered.size() : Math.min(filtered.size(), getStart() + getRows());
        // A start at or past end, as after deletions shrink the list, gives an empty page where
        // subList would throw.
        return getStart() < end ? filtered.subList(getStart(), end) : new ArrayList();
    }

    public int getTotalRowCount() {
        // The count is taken after filtering, so the pager follows the name filter, and each call
        // filters and sorts again.
        return getFilteredRows().size();
    }

    public String getTableRowKey() {
        return "id";
    }

    public Forward processAction(Event evt, String action, String[] selectedKeys) {
        if ("delete".equals(action)) {
            List keys = Arrays.asList(selectedKeys);
            for (Iterator i = rows.iterator(); i.hasNext();) {
                // Removing through the iterator keeps the loop valid while it changes the list.
                // Selected ids that are not present are ignored.
                if (keys.contains(((Map) i.next()).get("id"))) {
                    i.remove();
                }
            }
        }
        return null;
    }
}
