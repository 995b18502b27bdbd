/*
 * Two-list picker: one multi-select box on each side, with buttons that call the client-side
 * addMember and removeMember scripts to move options between them. leftValues and rightValues hold
 * the key-to-label maps that each box shows. init builds the four child widgets, and it must run
 * before setLeftValues, setRightValues or setRows, because those methods write to the children.
 * init also appends a selectMembers call to the root form's onSubmit attribute so the browser
 * posts both lists. onSubmit then rebuilds both maps from what each box posted.
 */
package kacang.stdui;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kacang.ui.Event;
import kacang.ui.Forward;
import kacang.ui.Widget;

import org.apache.commons.collections.SequencedHashMap;

public class ComboSelectBox extends FormField {

    protected static String DEFAULT_TEMPLATE = "comboSelectBox";
    protected static int DEFAULT_ROWS = 10;

    protected SelectBox leftSelect;
    protected SelectBox rightSelect;
    protected Button leftButton;
    protected Button rightButton;
    /**
     * Key-to-label maps for the two boxes; the no-arg and name-only constructors use
     * SequencedHashMap so options keep their insertion order.
     */
    protected Map leftValues;
    protected Map rightValues;
    protected int rows;

    public ComboSelectBox() {
        leftValues = new SequencedHashMap();
        rightValues = new SequencedHashMap();
    }

    public ComboSelectBox(String name) {
        super(name);
        leftValues = new SequencedHashMap();
        rightValues = new SequencedHashMap();
    }

    public ComboSelectBox(String name, Map leftValues) {
        super(name);
        this.leftValues = leftValues;
        rightValues = new SequencedHashMap();
    }

    /**
     * The right map is the second argument and the left map is the third.
     */
    public ComboSelectBox(String name, Map rightValues, Map leftValues) {
        super(name);
        this.rightValues = rightValues;
        this.leftValues = leftValues;
    }

    public void init() {
        // Clears earlier children so a repeated init call rebuilds the four widgets instead of
        // adding more of them.
        removeChildren();

        // A rows value of zero or less falls back to DEFAULT_ROWS, which is 10.
        if (rows <= 0) {
            rows = DEFAULT_ROWS;
        }
        leftSelect = new SelectBox("leftSelect");
        leftSelect.setMultiple(true);
        leftSelect.setRows(rows);

        rightSelect = new SelectBox("rightSelect");
        rightSelect.setMultiple(true);
        rightSelect.setRows(rows);

        leftButton = new Button("leftButton");
        leftButton.setText(">>");
        rightButton = new Button("rightButton");
        rightButton.setText("<<");

        addChild(leftSelect);
        addChild(rightSelect);
        addChild(leftButton);
        addChild(rightButton);

        // The move buttons get their client-side handlers only when the box sits inside a form,
        // since the scripts take the root form's absolute name.
        if (getRootForm() != null) {
            leftButton.setOnClick("addMember('" + getRootForm().getAbsoluteName() + "', '" + leftSelect.getAbsoluteName() + "', '" + rightSelect.getAbsoluteName() + "'); return false;");
            rightButton.setOnClick("removeMember('" + getRootForm().getAbsoluteName() + "', '" + leftSelect.getAbsoluteName() + "', '" + rightSelect.getAbsoluteName() + "'); return false;");
        }
        // the new selects show the values the box already holds
        leftSelect.setOptionMap(leftValues);
        rightSelect.setOptionMap(rightValues);

        Form rootForm = getRootForm();
        String onSubmit = "";
        if (rootForm != null) {
            onSubmit = (String) rootForm.getAttribute("onSubmit");
            if (onSubmit == null) {
                onSubmit = "";
            }
            // Appended to any existing handler text; an empty attribute becomes ";
            // selectMembers('form', 'left', 'right');" with the real absolute names filled in.
            onSubmit += "; selectMembers('" + getRootForm().getAbsoluteName() + "', '" + leftSelect.getAbsoluteName() + "', '" + rightSelect.getAbsoluteName() + "');";
            rootForm.setAttribute("onSubmit", onSubmit);
        }
    }

    public void setParent(Widget parent) {
        String onSubmit = "";

        Form rootForm = getRootForm();
        if (rootForm != null) {
            onSubmit = (String) rootForm.getAttribute("onSubmit");
            if (onSubmit == null) {
                onSubmit = "";
            }
        }

        super.setParent(parent);
    }

    public SelectBox getLeftSelect() {
        return leftSelect;
    }

    public SelectBox getRightSelect() {
        return rightSelect;
    }

    public Button getLeftButton() {
        return leftButton;
    }

    public Button getRightButton() {
        return rightButton;
    }

    public Map getLeftValues() {
        return leftValues;
    }

    public void setLeftValues(Map leftValues) {
        this.leftValues = leftValues;
        leftSelect.setOptionMap(leftValues);
    }

    public Map getRightValues() {
        return rightValues;
    }

    public void setRightValues(Map rightValues) {
        this.rightValues = rightValues;
        rightSelect.setOptionMap(rightValues);
    }

    public int getRows() {
        return rows;
    }

    public void setRows(int rows) {
        this.rows = rows;
        leftSelect.setRows(rows);
        rightSelect.setRows(rows);
    }

    public String getDefaultTemplate() {
        return DEFAULT_TEMPLATE;
    }

    public Forward onSubmit(Event evt) {
        leftSelect.onSubmit(evt);
        rightSelect.onSubmit(evt);
        Forward forward = super.onSubmit(evt);

        // Each list holds the keys that box posted, or is null when it posted nothing; after a
        // move on the client, the moved key appears in the list of its new box.
        Collection leftList = (List) leftSelect.getValue();
        Collection rightList = (List) rightSelect.getValue();
        // Worked case: left holds {a,b}, right holds {c}, and c is moved left. Left posts [a,b,c],
        // so c is added to leftValues with its label from the right select's map, and the removal
        // below drops c from rightValues. Both additions run before either removal, so each moved
        // key is looked up while the other side still lists it.
        addMapValues(leftValues, rightSelect.getOptionMap(), leftList);
        addMapValues(rightValues, leftSelect.getOptionMap(), rightList);
        removeMapValues(leftValues, rightList);
        removeMapValues(rightValues, leftList);
        // Pushes the rebuilt maps back into the selects so the next render shows the moved
        // options.
        leftSelect.setOptionMap(leftValues);
        rightSelect.setOptionMap(rightValues);

        return forward;
    }

    /**
     * Adds each listed key that targetMap lacks, taking its label from dataMap; a null list
     * changes nothing.
     */
    protected void addMapValues(Map targetMap, Map dataMap, Collection list) {
        if (list != null) {
            for (Iterator i = list.iterator(); i.hasNext(); ) {
                String key = (String) i.next();
                if (!targetMap.containsKey(key)) {
                    targetMap.put(key, dataMap.get(key));
                }
            }
        }
    }

    /**
     * Removes every listed key from map; keys the map lacks and a null list are ignored.
     */
    protected void removeMapValues(Map map, Collection list) {
        if (list != null) {
            for (Iterator i = list.iterator(); i.hasNext(); ) {
                String key = (String) i.next();
                if (map.containsKey(key)) {
                    map.remove(key);
                }
            }
        }
    }

}
