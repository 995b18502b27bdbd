package kacang.stdui;

import kacang.ui.Widget;

/**
 * A widget that lays its children out in a grid of a number of columns.
 */
public class Panel extends Widget {
    private int columns = 1;

    public Panel() {
        super();
    }

    public Panel(String name) {
        super(name);
    }

    public int getColumns() {
        return columns;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public String getDefaultTemplate() {
        return "panel";
    }
}
