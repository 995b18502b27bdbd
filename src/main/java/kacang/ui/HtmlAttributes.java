package kacang.ui;

/**
 * The layout attributes of a widget in its parent's grid.
 */
public interface HtmlAttributes {

    public int getColspan();

    public void setColspan(int colspan);

    public int getRowspan();

    public void setRowspan(int rowspan);

    public String getAlign();

    public void setAlign(String align);

    public String getValign();

    public void setValign(String valign);
}
