/*
 * A table that remembers which popup select box it serves and hands that box on to a
 * PopupSelectBoxTableModel. It reports its enclosing form as its root form.
 */
package kacang.stdui;

public class PopupSelectBoxTable extends  Table {

    PopupSelectBox popupSelectBox;

    public PopupSelectBoxTable() {
    }

    public PopupSelectBoxTable(String name) {
        super(name);
    }

    public Form getRootForm() {
        return getParentForm();
    }

    /**
     * The box must be linked before the model is set, otherwise the model receives null.
     */
    public void setModel(TableModel tableModel) {
        super.setModel(tableModel);
        if (tableModel instanceof PopupSelectBoxTableModel) {
            ((PopupSelectBoxTableModel)tableModel).setPopupSelectBox(getPopupSelectBox());
        }
    }

    public PopupSelectBox getPopupSelectBox() {
        return popupSelectBox;
    }

    public void setPopupSelectBox(PopupSelectBox popupSelectBox) {
        this.popupSelectBox = popupSelectBox;
    }
}
