/*
 * A table model that turns the popup table's select action into a new set of ids on the linked
 * popup select box.
 */
package kacang.stdui;

import kacang.ui.Event;
import kacang.ui.Forward;
import kacang.util.Log;

public abstract class PopupSelectBoxTableModel extends TableModel {
    PopupSelectBox popupSelectBox;

    public PopupSelectBox getPopupSelectBox() {
        return popupSelectBox;
    }

    public void setPopupSelectBox(PopupSelectBox popupSelectBox) {
        this.popupSelectBox = popupSelectBox;
    }

    /**
     * Only the select action with a linked box changes anything, and it returns the select
     * forward. Other actions, or a missing box, give null. Any exception is logged and gives the
     * error forward.
     */
    public Forward processAction(Event event, String action, String[] selectedKeys) {
        try {
            if (PopupSelectBox.FORWARD_SELECT.equals(action)) {
                if (getPopupSelectBox() == null) {
                    return null;
                }
                getPopupSelectBox().setIds(selectedKeys);
                return new Forward(PopupSelectBox.FORWARD_SELECT);
            }
            else {
                return null;
            }
        }
        catch (Exception e) {
            Log.getLog(getClass()).error("Error processing action " + action + ": " + e.toString(), e);
            return new Forward(PopupSelectBox.FORWARD_ERROR);
        }
    }
}
