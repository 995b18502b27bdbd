/*
 * Offers a sortable select box whose options are picked from a popup table rather than typed in.
 * Initialisation builds a panel holding a popup form, and that form holds a new sortable select
 * box and the table a subclass supplies through initPopupTable. Chosen ids come back through
 * setIds, which asks the subclass's generateOptionMap for the options and copies them into both
 * this box and the popup's select box.
 */
package kacang.stdui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import kacang.ui.Event;
import kacang.ui.Forward;
import kacang.ui.Widget;
import kacang.util.Log;

import org.apache.commons.collections.SequencedHashMap;

public abstract class PopupSelectBox extends SortableSelectBox {
    public static final String FORWARD_ERROR = "error";
    public static final String FORWARD_SELECT = "select";

    /**
     * The popup form's constructors assign popupTable, and its initForm replaces sbOptions with a
     * new box on each call.
     */
    Panel popupPanel;
    PopupSelectBoxForm popupForm;
    Panel pOptions;
    SelectBox sbOptions;
    Table popupTable;
    boolean sortable;

    public PopupSelectBox() {
        super();
        setSortable(true);
    }

    public PopupSelectBox(String name) {
        super(name);
        setSortable(true);
    }

    public void init() {
        super.init();
        initSelectBox();
    }

    public boolean isSortable() {
        return sortable;
    }

    public void setSortable(boolean sortable) {
        this.sortable = sortable;
    }

    /**
     * Example: option keys "", "a", "b" give {"a", "b"}, and a null option map gives an empty
     * array.
     */
    public String[] getIds() {
        Map optionMap = getOptionMap();
        if (optionMap != null) {
            // A copy of the keys, so leaving out the empty key keeps that option in the map.
            Collection idSet = new ArrayList(optionMap.keySet());
            idSet.remove("");
            String[] idArray = (String[])idSet.toArray(new String[0]);
            return idArray;
        }
        return new String[0];
    }

    /**
     * Null ids clear the options. Otherwise the subclass builds the options from the ids. If that
     * throws, the error is logged and both boxes keep their old options. sbOptions is updated only
     * once the popup form has created it.
     */
    public void setIds(String[] ids) {
        if (ids != null) {
            try {
                Map optionMap = generateOptionMap(ids);
                setOptionMap(optionMap);
                if (sbOptions != null) {
                    sbOptions.setOptionMap(optionMap);
                }
            }
            catch (Exception e) {
                Log.getLog(getClass()).error("Error setting options: " + e.toString(), e);
            }
        }
        else {
            setOptionMap(new SequencedHashMap());
        }
    }

    /**
     * Order matters. The form's constructor creates and names the table. initForm(this) then links
     * a PopupSelectBoxTable back to this box before the table's init runs. Finally init rebuilds
     * the form's children with a new sbOptions.
     */
    public void initSelectBox() {
        popupPanel = new Panel("popupPanel");
        popupForm = new PopupSelectBoxForm(this, "popupForm");
        this.addChild(popupPanel);
        popupPanel.addChild(popupForm);
        popupForm.initForm(this);
        popupForm.init();
    }

    /**
     * The inherited submit first reorders the options to match the submitted keys. Those keys then
     * go back through setIds, so the subclass regenerates every option from its id.
     */
    public Forward onSubmit(Event event) {
        Forward forward = super.onSubmit(event);
        Map optionMap = getOptionMap();
        if (optionMap != null) {
            String[] idArray = (String[]) optionMap.keySet().toArray(new String[0]);
            setIds(idArray);
        }
        return forward;
    }

    public String getDefaultTemplate() {
        return "popupSelectBox";
    }

    public Form getPopupForm() {
        return popupForm;
    }

    /**
     * A form that answers as its own root and parent, so widgets inside the popup resolve to it
     * rather than to any form around the select box.
     */
    public static class PopupSelectBoxForm extends Form {
        private final PopupSelectBox popupSelectBox;

        public PopupSelectBoxForm(PopupSelectBox popupSelectBox) {
            super();
            this.popupSelectBox = popupSelectBox;
            popupSelectBox.popupTable = popupSelectBox.initPopupTable();
            if (popupSelectBox.popupTable.getName() == null) {
                popupSelectBox.popupTable.setName("popupTable");
            }
            this.addChild(popupSelectBox.popupTable);
        }
        public PopupSelectBoxForm(PopupSelectBox popupSelectBox, String name) {
            super(name);
            this.popupSelectBox = popupSelectBox;
            popupSelectBox.popupTable = popupSelectBox.initPopupTable();
            if (popupSelectBox.popupTable.getName() == null) {
                popupSelectBox.popupTable.setName("popupTable");
            }
            this.addChild(popupSelectBox.popupTable);
        }

        public void initForm(PopupSelectBox popup) {
            if (popupSelectBox.popupTable instanceof PopupSelectBoxTable) {
                ((PopupSelectBoxTable)popupSelectBox.popupTable).setPopupSelectBox(popup);
            }
            popupSelectBox.popupTable.init();
        }

        public Form getRootForm() {
            return this;
        }

        public Form getParentForm() {
            return null;
        }

        protected Form findRootForm() {
            return this;
        }

        protected Form findParentForm(Widget widget) {
            return (widget == this) ? this : null;
        }

        public void init() {
            initForm();
        }

        /**
         * Each request drops all children and adds a new, empty sbOptions, whose options are
         * filled again only by a later setIds call.
         */
        public void onRequest(Event event) {
            initForm();
        }

        public void initForm() {
            this.setMethod("POST");
            this.removeChildren();
            popupSelectBox.sbOptions = new SortableSelectBox("sbOptions");
            this.addChild(popupSelectBox.sbOptions);
            this.addChild(popupSelectBox.popupTable);
        }

        public String getDefaultTemplate() {
            return "popupSelectBoxForm";
        }

        public Table getPopupTable() {
            return popupSelectBox.popupTable;
        }
    }

    protected abstract Table initPopupTable();
    protected abstract Map generateOptionMap(String[] ids);
}
