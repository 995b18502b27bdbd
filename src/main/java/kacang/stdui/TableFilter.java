package kacang.stdui;

import java.io.Serializable;

import kacang.ui.Widget;

/**
 * A filter of a table: a widget in the table's filter form, a text field unless
 * another is set. The table names an unnamed widget after the filter.
 */
public class TableFilter implements Serializable {
    private String name;
    private String label;
    private Widget widget;

    public TableFilter(String name) {
        this.name = name;
        this.widget = new TextField();
    }

    public TableFilter(String name, String label) {
        this(name);
        this.label = label;
    }

    public String getProperty() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public Widget getWidget() {
        return widget;
    }

    public void setWidget(Widget widget) {
        this.widget = widget;
    }
}
