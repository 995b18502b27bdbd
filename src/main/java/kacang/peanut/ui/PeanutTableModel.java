/*
 * Adapts a peanut to the table widget. The constructor stores comma-separated column, filter and
 * property lists, and setup turns them into table columns and filters using the peanut's inspected
 * properties. On each call, getTableRows and getTotalRowCount rebuild a query string and its
 * argument array from the current filter values. They pass these to the peanut's find and count
 * methods, with sorting and paging taken from the table model. The optional query condition and
 * its up to five positional arguments come after the filter conditions, so the filters'
 * placeholders always come first.
 */
package kacang.peanut.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import kacang.model.DaoException;
import kacang.peanut.model.Peanut;
import kacang.peanut.model.PeanutProperty;
import kacang.stdui.SelectBox;
import kacang.stdui.TableColumn;
import kacang.stdui.TableFilter;
import kacang.stdui.TableModel;
import kacang.util.Log;

import org.apache.commons.collections.SequencedHashMap;

/**
 * Creates a table model from a Peanut object.
 *
 * Supports searching and sorting.
 */
public class PeanutTableModel extends TableModel {
    private Peanut peanut;
    /**
     * These defaults are replaced by the constructor, which assigns its arguments as given, nulls
     * included. A null keyLabel simply leaves every column without the key URL parameter.
     */
    private String key = "id";
    private String keyLabel = "name";
    private String properties;
    private String cols;
    /**
     * Extra condition added in parentheses after the filter conditions; its ? placeholders are
     * filled from arg0 to arg4.
     */
    private String query;
    /**
     * Positional values for the placeholders in query. generateQueryArguments keeps only values
     * that are neither null nor the empty string, so if arg0 is left unset, arg1 fills the first
     * placeholder.
     */
    private Object arg0;
    private Object arg1;
    private Object arg2;
    private Object arg3;
    private Object arg4;
    /**
     * Comma-separated filter names. A name that is a known property becomes a single filter. A
     * name that is no property but contains a space, such as "description title", becomes one
     * filter matching any of those columns.
     */
    private String filters;
    private String actions;

    /**
     * Constructs a table model from a Peanut object.
     * @param peanut The Peanut object
     * @param key The key to look up the object, eg. "id"
     * @param keyLabel The database column/property that is displayed as the row title
     * @param query An additional query condition, or null for none
     * @param properties The properties to retrieve for this query
     * @param cols The column headings
     * @param filters Optional. Only need to specify if we need filters, eg. to search by domain or description
     * @param actions Optional. Only need to specify if we want to perform actions beside viewing the row. eg. edit, delete
     */
    public PeanutTableModel(Peanut peanut, String key, String keyLabel, String query, String properties, String cols, String filters, String actions) {
        this.peanut = peanut;
        this.key = key;
        this.keyLabel = keyLabel;
        this.properties = properties;
        this.cols = cols;
        this.query = query;
        this.filters = filters;
        this.actions = actions;
        setup();
    }

    /**
     * Called from the constructor, so columns and filters reflect the properties the inspector
     * reports at construction time. Column names matching no property, and filter names matching
     * none and holding no space, are dropped without any message.
     */
    protected void setup() {
        Map propertyMap = peanut.getInspector().inspect(peanut);

        // With no cols, every inspected property becomes a column in the order the inspector's map
        // yields them. Otherwise the listed order is kept, e.g. cols "title, name" gives title,
        // then name.
        if (cols == null) {
            // we want to show all columns
            Iterator i = new ArrayList(propertyMap.values()).iterator();
            while (i.hasNext()) {
                PeanutProperty property = (PeanutProperty) i.next();
                String name = property.getName();
                String label = property.getLabel();
                TableColumn column = new TableColumn(name, label);
                // The column showing keyLabel gets the key name as its URL parameter, so rows are
                // addressed by key from that column.
                if (name.equals(keyLabel)) {
                    column.setUrlParam(key);
                }
                addColumn(column);
            }
        }
        else {
            // we want to show only the columns specified
            ArrayList colList = tokenize(cols);
            Iterator i = colList.iterator();
            while (i.hasNext()) {
                String propName = (String) i.next();
                PeanutProperty property = (PeanutProperty) propertyMap.get(propName);

                if (property != null) {
                    String name = property.getName();
                    String label = property.getLabel();
                    TableColumn column = new TableColumn(name, label);
                    if (name.equals(keyLabel)) {
                        column.setUrlParam(key);
                    }
                    addColumn(column);
                }
            }
        }

        // setup the filters
        ArrayList filterList = tokenize(filters);
        Iterator i = filterList.iterator();
        while (i.hasNext()) {
            String propName = (String) i.next();
            PeanutProperty property = (PeanutProperty) propertyMap.get(propName);

            if (property != null) {
                // single filter
                if (property.getOptions() == null) {
                    TableFilter filter = new TableFilter(propName);
                    addFilter(filter);
                } else {
                    TableFilter filter = new TableFilter(propName);
                    SelectBox sb = new SelectBox(propName);
                    // SequencedHashMap keeps insertion order, so the blank entry, shown as e.g.
                    // "-- Status --", stays ahead of the property's own options.
                    Map optionMap = new SequencedHashMap();
                    optionMap.put("", "-- " + property.getLabel() + " --");
                    optionMap.putAll(property.getOptions().getOptions());
                    sb.setOptionMap(optionMap);
                    filter.setWidget(sb);
                    addFilter(filter);
                }
            } else if (propName.indexOf(" ") > 0) {
                // OR filter
                TableFilter filter = new TableFilter(propName);
                // Reached only for names that are no property yet contain a space after the first
                // character. Names are trimmed, so such a space can only separate column names.
                addFilter(filter);
            }
        }
    }

    /**
     * Splits on commas and trims each piece, and null gives an empty list. StringTokenizer skips
     * empty pieces, so "a,,b" yields [a, b], while "a, ,b" yields [a, "", b].
     */
    protected ArrayList tokenize(String str) {
        ArrayList colList = new ArrayList();
        if (str != null) {
            StringTokenizer st = new StringTokenizer(str, ",");
            while (st.hasMoreTokens()) {
                colList.add(st.nextToken().trim());
            }
        }
        return colList;
    }

    public String getTableRowKey() {
        return key;
    }

    /**
     * Rebuilds the query and arguments on each call so the current filter values apply. Sort
     * column, direction, start and row count come from the table model's state.
     */
    public Collection getTableRows() {
        try {
            String q = generateQuery();
            Object[] queryArgs = generateQueryArguments();

            // The properties to fetch, split from the comma-separated properties string, or null
            // when none was given.
            String[] props = (properties != null ? (String[]) tokenize(properties).toArray(new String[0]) : null);
            return peanut.find(q, queryArgs, props, getSort(), isDesc(), getStart(), getRows());
        } catch (DaoException e) {
            Log.getLog(getClass()).error("Error getting table rows " + e.toString());
            throw new RuntimeException("Error getting table rows " + e.toString());
        }
    }

    /**
     * Uses the same query and arguments as getTableRows, so the count covers all filtered rows,
     * not just the current page.
     */
    public int getTotalRowCount() {
        try {
            String q = generateQuery();
            Object[] queryArgs = generateQueryArguments();
            return peanut.count(q, queryArgs);
        } catch (DaoException e) {
            Log.getLog(getClass()).error("Error getting table row count " + e.toString());
            throw new RuntimeException("Error getting table row count " + e.toString());
        }
    }

    /**
     * Builds one condition per filter, joined by AND inside a single outer pair of parentheses,
     * then adds the query condition. Example: filters "name" and "description title" with query
     * "status=?" give "(name LIKE ? AND (description LIKE ? OR title LIKE ?)) AND (status=?)".
     * Every filter adds placeholders even when it has no value.
     */
    protected String generateQuery() {
        StringBuffer buffer = new StringBuffer();

        // loop through filters
        int count = 0;
        Collection filterList = getFilterList();
        Iterator i = filterList.iterator();
        while (i.hasNext()) {
            TableFilter filter = (TableFilter) i.next();
            String propName = filter.getProperty();
            Object value = getFilterValue(propName);

            if (count == 0) {
                buffer.append("(");
            } else {
                buffer.append(" AND ");
            }

            if (propName.indexOf(" ") > 0) {
                // OR filter
                StringTokenizer st = new StringTokenizer(propName, " ");
                int num = 0;
                while (st.hasMoreTokens()) {
                    if (num == 0) {
                        buffer.append("(");
                    } else {
                        buffer.append(" OR ");
                    }
                    String token = st.nextToken();
                    buffer.append(token);
                    buffer.append(" LIKE ?");
                    num++;
                }
                buffer.append(")");
            } else if (value == null) {
                buffer.append(propName);
                buffer.append(" LIKE ?");
            } else if (value instanceof Collection) {
                // A collection value is judged by its first element. A non-blank first element
                // gives an exact match with "=?". An empty collection or a blank first element
                // falls back to LIKE, which the arguments turn into match-all.
                buffer.append(propName);
                Collection col = (Collection) value;
                String str = (col.size() > 0 ? (String) col.iterator().next() : "");
                if (str != null && str.trim().length() > 0) {
                    buffer.append("=?");
                } else {
                    buffer.append(" LIKE ?");
                }
            } else {
                buffer.append(propName);
                buffer.append(" LIKE ?");
            }
            count++;
        }

        // At this point the buffer holds only filter text, so it is non-empty exactly when at
        // least one filter exists and the opening parenthesis still needs closing.
        if (buffer.length() > 0) {
            buffer.append(")");
        }

        // append the supplied query condition, if any
        if (query != null && query.trim().length() > 0) {
            // Reached only for a query with non-whitespace text. Wrapping it in parentheses keeps
            // an OR inside it from escaping the AND.
            if (buffer.length() > 0) {
                buffer.append(" AND ");
            }
            buffer.append("(");
            buffer.append(query);
            buffer.append(")");
        }

        return buffer.toString();
    }

    /**
     * Must walk the filters in the same order, adding as many values per filter as generateQuery
     * adds placeholders, or values bind to the wrong columns. Example: with no values for "name"
     * and "description title", the result is ["%", "%%", "%%"], all match-all patterns.
     */
    protected Object[] generateQueryArguments() {
        Collection argList = new ArrayList();

        // application filters
        Collection filterList = getFilterList();
        Iterator i = filterList.iterator();
        while (i.hasNext()) {
            TableFilter filter = (TableFilter) i.next();
            String propName = filter.getProperty();
            Object value = getFilterValue(propName);

            if (propName.indexOf(" ") > 0) {
                // OR filter
                if (value == null) {
                    // With no value, the OR filter still needs one argument per column, so an
                    // empty string yields "%%".
                    value = "";
                }
                StringTokenizer st = new StringTokenizer(propName, " ");
                while (st.hasMoreTokens()) {
                    // Adds one "%value%" per space-separated column, e.g. value "abc" over
                    // "description title" adds "%abc%" twice.
                    argList.add("%" + value + "%");
                    st.nextToken();
                }
            } else if (value == null) {
                // No value gives "%", so the LIKE placeholder matches every non-null value.
                argList.add("%");
            } else if (value instanceof Collection) {
                Collection col = (Collection) value;
                String str = (col.size() > 0 ? (String) col.iterator().next() : "");
                if (str != null && str.trim().length() > 0) {
                    argList.add(str);
                } else {
                    argList.add("%");
                }
            } else {
                // Any other value is matched as a substring, e.g. "ab" becomes "%ab%".
                argList.add("%" + value + "%");
            }
        }

        // query arguments
        Object[] args = new Object[] { arg0, arg1, arg2, arg3, arg4 };
        // The extra arguments go after all filter arguments because the query condition is placed
        // after the filter conditions.
        for (int j=0; j<args.length; j++) {
            if (args[j]!=null && !"".equals(args[j])) {
                argList.add(args[j]);
            }
        }

        return argList.toArray();
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public Object getArg0() {
        return arg0;
    }

    public void setArg0(Object arg0) {
        this.arg0 = arg0;
    }

    public Object getArg1() {
        return arg1;
    }

    public void setArg1(Object arg1) {
        this.arg1 = arg1;
    }

    public Object getArg2() {
        return arg2;
    }

    public void setArg2(Object arg2) {
        this.arg2 = arg2;
    }

    public Object getArg3() {
        return arg3;
    }

    public void setArg3(Object arg3) {
        this.arg3 = arg3;
    }

    public Object getArg4() {
        return arg4;
    }

    public void setArg4(Object arg4) {
        this.arg4 = arg4;
    }
}
