/*
 * Pages, sorts, filters and acts on the rows of a TableModel as a form widget. Paging, sort and
 * page-size state lives in this table's fields. setDesc, setSort and setPageSize also push their
 * value into any model, while page changes reach the model as a start offset set by the handlers.
 * setModel builds the child filter form (page-size select box, filter widgets, Show button) and
 * one button per model action. actionPerformed handles page, sort and selection events itself,
 * picked by the "et" parameter. Anything else goes down the form path, where onSubmit records the
 * checked rows and the clicked action, and onValidate runs that action through the model.
 */
package kacang.stdui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import kacang.Application;
import kacang.stdui.event.FormEventAdapter;
import kacang.stdui.event.TableEventListener;
import kacang.ui.Event;
import kacang.ui.Forward;
import kacang.ui.Widget;
import kacang.util.Log;

/**
 * Represents a table to be displayed in a Web page.
 * It should contain a class type of <code>kacang.stdui.TableModel</code>
 */

public class Table extends Form {
    /**
     * The names "page", "sort" and "sel" double as values of the "et" event-type parameter that
     * actionPerformed compares against.
     */
    public static final String PARAMETER_KEY_PAGE = "page";
    public static final String PARAMETER_KEY_SORT = "sort";
    public static final String PARAMETER_KEY_DESC = "desc";
    public static final String PARAMETER_KEY_FILTER = "filter";
    /**
     * Also used to build the row checkbox name: absolute name + ".sel".
     */
    public static final String PARAMETER_KEY_SELECTION = "sel";
    public static final String PARAMETER_KEY_ACTION = "action";

    public static final int DEFAULT_PAGE_SIZE = 20;
    /**
     * The chosen value is parsed with Integer.parseInt by the filter handler, so every option
     * value must be a whole number.
     */
    public static final String PAGE_SIZE_OPTIONS = "5=5; 10=10; 20=20; 30=30; 40=40; 50=50; 100=100";

    private String modelClass;
    private TableModel model;

    /**
     * One-based page number; getStartIndex turns it into a zero-based row offset.
     */
    private int currentPage;
    private int pageSize;

    private String width;
    private String sort;
    private boolean desc;
    private boolean sortable;
    private boolean numbering;
    private boolean multipleSelect;
    private boolean showPageSize;

    private List tableEventListenerList;
    private String selectedAction;
    /**
     * Row keys from the checked row checkboxes. This list is replaced rather than cleared in place
     * (see clearSelectedRowList).
     */
    private List selectedRowList;
    private Form filterForm;
    private Button filterButton;

    private SelectBox pageSizeSelectBox;

    /**
     * Starts on page 1 with 20 rows per page, with sorting, numbering and multiple selection on.
     */
    public Table() {
        currentPage = 1;
        pageSize = DEFAULT_PAGE_SIZE;
        sortable = true;
        numbering = true;
        multipleSelect = true;
        tableEventListenerList = new ArrayList();
        selectedRowList = new ArrayList();
    }

    public Table(String name) {
        super(name);
        currentPage = 1;
        pageSize = DEFAULT_PAGE_SIZE;
        sortable = true;
        tableEventListenerList = new ArrayList();
        selectedRowList = new ArrayList();
        numbering = true;
        multipleSelect = true;
    }

    public String getDefaultTemplate() {
        return "table";
    }

    /**
     * Builds the model by reflection through its no-argument constructor. Any failure is logged
     * and the model is left unset: for example an unknown class, a class that cannot be created,
     * or one that is not a TableModel.
     */
    public void init() {
        try {
            if (getModelClass() != null) {
                TableModel tm = (TableModel)Class.forName(getModelClass()).newInstance();
                setModel(tm);
            }

        }
        catch (Exception e) {
            Log.getLog(getClass()).error(e.toString(), e);
        }
    }

    public Form getFilterForm() {
        return filterForm;
    }

    public String getModelClass() {
        return modelClass;
    }

    public void setModelClass(String modelClass) {
        this.modelClass = modelClass;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public boolean isDesc() {
        return desc;
    }

    public void setDesc(boolean desc) {
        this.desc = desc;
        if (model != null) {
            model.setDesc(desc);
        }
    }

    public TableModel getModel() {
        return model;
    }

    /**
     * Copies the table's page size, sort column and direction into the model. It always starts the
     * model at offset 0, whatever currentPage holds.
     */
    public void setModel(TableModel model) {
        this.model = model;
        if (model != null) {
            model.setTable(this);
            model.setStart(0);
            model.setRows(getPageSize());
            model.setDesc(isDesc());
            model.setSort(getSort());

            // The previous filter form is removed before a new one is added, so calling setModel
            // again swaps the filter controls instead of stacking them.
            removeChild(filterForm);
            filterForm = new Form("filterForm");
            addChild(filterForm);

            pageSizeSelectBox = new SelectBox("pageSizeSelectBox");
            pageSizeSelectBox.setOptions(PAGE_SIZE_OPTIONS);
            List selectedList = new ArrayList();
            // Preselects the current page size as a string, for example "20", to match the option
            // values.
            selectedList.add(new Integer(getPageSize()).toString());
            pageSizeSelectBox.setValue(selectedList);

            filterForm.addChild(pageSizeSelectBox);
            Collection filterList = model.getFilterList();
            for (Iterator i=filterList.iterator(); i.hasNext(); ) {
                TableFilter filter = (TableFilter)i.next();
                Widget widget = filter.getWidget();
                if (widget != null) {
                    // A filter widget with a blank or missing name takes the filter's property
                    // name.
                    if (widget.getName() == null || widget.getName().trim().length() == 0) {
                        widget.setName(filter.getProperty());
                    }
                    filterForm.addChild(widget);
                }
            }
            Application application = Application.getInstance();

            // Named "filter". Its label is the "table.label.show" message, falling back to "Show".
            filterButton = new Button(PARAMETER_KEY_FILTER);
            filterButton.setText(application.getMessage("table.label.show", "Show"));
            filterForm.addChild(filterButton);
            Collection actionList = model.getActionList();

            for (Iterator i=actionList.iterator(); i.hasNext(); ) {
                TableAction action = (TableAction)i.next();
                // Each button is named by its action id. onSubmit later recovers that id from the
                // name of the clicked button.
                Button button = new Button(action.getAction());
                button.setText(action.getLabel());
                addChild(button);
            }

            // A filter submit fires the table's filter event, takes the page size from the select
            // box and returns to page 1, offset 0, because the old offset may lie beyond the new
            // page count. A missing or non-numeric selection throws before anything changes, so
            // paging is left as it was.
            filterForm.addFormEventListener(new FormEventAdapter() {
                public Forward onValidate(Event evt) {
                    Forward f = onFilter(evt);
                    try {
                        List selectedList = (List)pageSizeSelectBox.getValue();
                        int newPageSize = Integer.parseInt((String)selectedList.get(0));
                        setCurrentPage(1);
                        setPageSize(newPageSize);
                        if (getModel() != null) {
                            getModel().setStart(0);
                            getModel().setRows(newPageSize);
                        }
                        setSelectedAction(findButtonClicked(evt));
                    }
                    catch (Exception e) {

                    }

                    return f;
                }
            });

        }
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
        if (model != null) {
            model.setRows(pageSize);
        }
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
        if (model != null) {
            model.setSort(sort);
        }
    }

    public boolean isSortable() {
        return sortable;
    }

    public void setSortable(boolean sortable) {
        this.sortable = sortable;
    }

    public boolean isNumbering() {
        return numbering;
    }

    public void setNumbering(boolean numbering) {
        this.numbering = numbering;
    }

    public boolean isShowPageSize() {
        return showPageSize;
    }

    public void setShowPageSize(boolean showPageSize) {
        this.showPageSize = showPageSize;
    }

    public boolean isMultipleSelect() {
        return multipleSelect;
    }

    public void setMultipleSelect(boolean multipleSelect) {
        this.multipleSelect = multipleSelect;
    }

    public int getPageCount() {
        try {
            int totalRows = model.getTotalRowCount();
            // Ceiling of rows over page size, never below 1. For example 45 rows at 20 per page
            // gives 2.25, so 3 pages; 0 rows gives 1.
            int pageCount = (int)Math.ceil((double)totalRows / (double)getPageSize());
            return (pageCount > 0 ? pageCount : 1);
        }
        catch (Exception e) {
            // A missing model, or a count call that throws, also yields a single page.
            return 1;
        }
    }

    public int getStartIndex() {
        // Zero-based offset of the first row on the current page. Page 3 at 20 per page gives 40.
        return (getCurrentPage() - 1) * getPageSize();
    }

    public int getNextIndex() {
        if (isLastPage()) {
            return -1;
        }
        // Offset of the first row on the next page, or -1 on the last page. Page 2 at 20 per page
        // gives 40.
        return getCurrentPage() * getPageSize();
    }

    public int getPreviousIndex() {
        if (isFirstPage()) {
            return -1;
        }
        // Offset of the first row on the previous page, or -1 on page 1. Page 3 at 20 per page
        // gives 20.
        return (getCurrentPage() - 2) * getPageSize();
    }

    public boolean isFirstPage() {
        return (getCurrentPage() == 1);
    }

    public boolean isLastPage() {
        // An exact match is needed, so a current page beyond the count does not count as last.
        // onValidate pulls such a page back into range.
        return (getCurrentPage() == getPageCount());
    }

    public void addTableEventListener(TableEventListener listener) {
        tableEventListenerList.add(listener);
    }

    public void removeTableEventListener(TableEventListener listener) {
        tableEventListenerList.remove(listener);
    }

    /**
     * Reads the requested page. A missing or non-numeric value throws NumberFormatException before
     * any state changes. Zero or a negative number becomes page 1, and there is no upper bound
     * here.
     */
    public Forward onPage(Event evt) {
        String pageStr = evt.getRequest().getParameter(PARAMETER_KEY_PAGE);
        int page = Integer.parseInt(pageStr);
        if (page > 0) {
            setCurrentPage(page);
        }
        else {
            setCurrentPage(1);
        }
        // Moves the model's window to the new page, for example page 2 at size 20 gives start 20
        // with 20 rows.
        if (model != null) {
            model.setStart(getStartIndex());
            model.setRows(getPageSize());
        }
        return fireTablePageEvent(evt);
    }

    public Forward onSelection(Event evt) {
        return fireTableSelectionEvent(evt);
    }

    /**
     * Sorts the table based on the selected column.
     */
    public Forward onSort(Event evt) {
        String sort = evt.getRequest().getParameter(PARAMETER_KEY_SORT);
        String descStr = evt.getRequest().getParameter(PARAMETER_KEY_DESC);
        // Boolean.valueOf gives true only for "true" in any case. A missing or other value means
        // ascending.
        boolean descending = Boolean.valueOf(descStr).booleanValue();

        // Clicking the column already sorted applies the requested direction. Switching to a new
        // column always starts ascending.
        if (getSort() != null && getSort().equals(sort)) {
            setDesc(descending);
        }
        else {
            setDesc(false);
        }
        setSort(sort);
        // A new sort order starts again from page 1, so the model's start becomes 0.
        setCurrentPage(1);
        if (model != null) {
            model.setSort(getSort());
            model.setDesc(isDesc());
            model.setStart(getStartIndex());
            model.setRows(getPageSize());
        }
        return fireTableSortEvent(evt);
    }

    public Forward onFilter(Event evt) {
        return fireTableFilterEvent(evt);
    }

    /**
     * Each fire method works the same way. It loops over a copy of the listener list, so a
     * listener may add or remove listeners while being notified. Every listener is called, and the
     * first non-null Forward returned wins.
     */
    protected Forward fireTableFilterEvent(Event event) {
        Forward forward = null;

        List tableEventListenerListCopy = new ArrayList(tableEventListenerList);
        for (Iterator i = tableEventListenerListCopy.iterator(); i.hasNext();) {
            TableEventListener fel = (TableEventListener) i.next();
            Forward result = fel.onFilter(event);
            if (forward == null) {
                forward = result;
            }
        }
        return forward;
    }

    protected Forward fireTableSortEvent(Event event) {
        Forward forward = null;

        List tableEventListenerListCopy = new ArrayList(tableEventListenerList);
        for (Iterator i = tableEventListenerListCopy.iterator(); i.hasNext();) {
            TableEventListener fel = (TableEventListener) i.next();
            Forward result = fel.onSort(event);
            if (forward == null) {
                forward = result;
            }
        }
        return forward;
    }

    protected Forward fireTablePageEvent(Event event) {
        Forward forward = null;

        List tableEventListenerListCopy = new ArrayList(tableEventListenerList);
        for (Iterator i = tableEventListenerListCopy.iterator(); i.hasNext();) {
            TableEventListener fel = (TableEventListener) i.next();
            Forward result = fel.onPage(event);
            if (forward == null) {
                forward = result;
            }
        }
        return forward;
    }

    protected Forward fireTableSelectionEvent(Event event) {
        Forward forward = null;

        List tableEventListenerListCopy = new ArrayList(tableEventListenerList);
        for (Iterator i = tableEventListenerListCopy.iterator(); i.hasNext();) {
            TableEventListener fel = (TableEventListener) i.next();
            Forward result = fel.onSelection(event);
            if (forward == null) {
                forward = result;
            }
        }
        return forward;
    }

    protected Forward fireTableActionEvent(Event event) {
        Forward forward = null;

        List tableEventListenerListCopy = new ArrayList(tableEventListenerList);
        for (Iterator i = tableEventListenerListCopy.iterator(); i.hasNext();) {
            TableEventListener fel = (TableEventListener) i.next();
            Forward result = fel.onAction(event);
            if (forward == null) {
                forward = result;
            }
        }
        return forward;
    }

    /**
     * Splits on commas and trims each piece. StringTokenizer skips empty tokens, so "a, b,,c"
     * gives ["a", "b", "c"].
     */
    protected String[] stringToArray(String str) {
        Collection col = new ArrayList();
        StringTokenizer st = new StringTokenizer(str, ",");
        while (st.hasMoreTokens()) {
            col.add(st.nextToken().trim());
        }

        String[] values = (String[])col.toArray(new String[0]);
        return values;
    }

    public Forward actionPerformed(Event evt) {
        // Earlier checkbox choices are dropped first, so a page, sort or selection click never
        // carries stale row keys.
        clearSelectedRowList();

        Forward forward = null;
        String eventType = evt.getRequest().getParameter("et");

        if (PARAMETER_KEY_PAGE.equals(eventType)) {
            // The table's own handler runs before the generic action listeners, and its Forward
            // wins over theirs when it is non-null. The sort and selection branches below follow
            // the same order.
            forward = onPage(evt);
            Forward res = fireActionEvent(evt);
            if (forward == null) {
                forward = res;
            }
            return forward;
        }
        else if (PARAMETER_KEY_SORT.equals(eventType)) {
            forward = onSort(evt);
            Forward res = fireActionEvent(evt);
            if (forward == null) {
                forward = res;
            }
            return forward;
        }
        else if (PARAMETER_KEY_SELECTION.equals(eventType)) {
            forward = onSelection(evt);
            Forward res = fireActionEvent(evt);
            if (forward == null) {
                forward = res;
            }
            return forward;
        }
        // Any other or missing event type goes through Form's handling, which leads to onSubmit
        // and onValidate.
        return super.actionPerformed(evt);
    }

    public String getTableActionPrefix() {
        return "button*";
    }

    public String getTableRowName() {
        // For example, a table whose absolute name is "list" names its row checkboxes "list.sel",
        // and the browser sends one value per checked row.
        return getAbsoluteName() + "." + PARAMETER_KEY_SELECTION;
    }

    /**
     * Resets the action and the selection, then reads every checked row key. An empty selection
     * leaves an empty list.
     */
    public Forward onSubmit(Event evt) {
        setSelectedAction(null);
        clearSelectedRowList();
        String[] values = evt.getRequest().getParameterValues(getTableRowName());
        if (values != null) {
            setSelectedRowList(Arrays.asList(values));
        }
        String action = null;

        String buttonClicked = findButtonClicked(evt);
        // The action is the clicked button's name with the table's absolute name and one following
        // character cut off. For example, "list" and "list.delete" give "delete". A name no longer
        // than the table's own gives no action.
        if (buttonClicked != null && buttonClicked.length() > getAbsoluteName().length()) {
            action = buttonClicked.substring(getAbsoluteName().length() + 1);
        }

        setSelectedAction(action);
        return super.onSubmit(evt);
    }

    /**
     * Runs the chosen action through the model with the checked row keys, notifies table
     * listeners, and then drops the selection. The model's Forward is returned and the listeners'
     * Forwards are ignored.
     */
    public Forward onValidate(Event evt) {
        Forward forward = null;

        if (selectedAction != null) {
            forward = model.processAction(evt, selectedAction, (String[])selectedRowList.toArray(new String[0]));
            fireTableActionEvent(evt);
            clearSelectedRowList();
        }
        // An action such as deleting rows can shrink the page count. For example, if the table is
        // on page 3 and only 2 pages remain, it moves to page 2 with start 20 at size 20.
        int cPage = getPageCount();
        if (getCurrentPage() > cPage) {
            setCurrentPage(cPage);
            model.setStart(getStartIndex());
        }
        return forward;
    }

    public Forward onValidationFailed(Event evt) {
        return null;
    }

    /**
     * Maps each checked row key to TRUE so a lookup per row is cheap; duplicate keys collapse into
     * one entry.
     */
    public Map getSelectedRowMap() {
        Map tmpMap = new HashMap();
        for (Iterator i = getSelectedRowList().iterator(); i.hasNext();) {
            String key = (String)i.next();
            tmpMap.put(key, Boolean.TRUE);
        }
        return tmpMap;
    }

    public List getSelectedRowList() {
        return selectedRowList;
    }

    public void setSelectedRowList(List selectedRowList) {
        this.selectedRowList = selectedRowList;
    }

    public void clearSelectedRowList() {
        // A fresh list replaces the old one instead of clearing it. The old list may be the
        // fixed-size Arrays.asList result from onSubmit, or a list passed in by a caller, so
        // clearing it would throw or change someone else's data.
        selectedRowList = new ArrayList();
    }

    public String getSelectedAction() {
        return selectedAction;
    }

    public void setSelectedAction(String selectedAction) {
        this.selectedAction = selectedAction;
    }
}
