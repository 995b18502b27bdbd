package kacang.stdui;

import java.util.Map;

import kacang.ui.Widget;

import org.apache.commons.collections.SequencedHashMap;

/**
 * A combo selectbox with sortable components
 */
public class SortableComboSelectBox extends ComboSelectBox {
    protected static String DEFAULT_TEMPLATE = "sortableComboSelectBox";

    /**
     * Creates this SortableComboSelectBox with no name and no parent.
     */
    public SortableComboSelectBox() {
        super();
        // Only this constructor sets both sides to empty ordered maps here.
        leftValues = new SequencedHashMap();
        rightValues = new SequencedHashMap();
    }

    /**
     * Creates this SortableComboSelectBox with no parent.
     * @param name Field name
     */
    public SortableComboSelectBox(String name) {
        super(name);
    }

    /**
     * Creates this SortableComboSelectBox with both left and right select box values.
     * @param name Field name.
     * @param rightValues Right select box values.
     * @param leftValues Left select box values.
     */
    public SortableComboSelectBox(String name, Map rightValues, Map leftValues) {
        super(name, rightValues, leftValues);
    }

    /**
     * Creates this SortableComboSelectBox with left select box values only.
     * @param name Field name.
     * @param leftValues Left select box values.
     */
    public SortableComboSelectBox(String name, Map leftValues) {
        super(name, leftValues);
    }

    public void init() {
        // Children are rebuilt from scratch, so calling init again does not add a second pair of
        // boxes and buttons.
        this.removeChildren();
        // A row count of zero or less falls back to DEFAULT_ROWS.
        if (rows <= 0) {
            rows = DEFAULT_ROWS;
        }

        leftSelect = new SelectBox("leftSelect");
        leftSelect.setMultiple(true);
        leftSelect.setRows(rows);
        rightSelect = new SortableSelectBox("rightSelect");
        rightSelect.setMultiple(true);
        rightSelect.setRows(rows);
        leftButton = new Button("leftButton");
        leftButton.setText(">>");
        rightButton = new Button("rightButton");
        rightButton.setText("<<");
        this.addChild(leftSelect);
        this.addChild(rightSelect);
        this.addChild(leftButton);
        this.addChild(rightButton);

        // The client script needs the absolute names of the form and both boxes. These are read
        // after addChild, so they include this widget's path.
        if (getRootForm() != null) {
            leftButton.setOnClick("addMember('" + getRootForm().getAbsoluteName() + "', '" + leftSelect.getAbsoluteName() + "', '" + rightSelect.getAbsoluteName() + "'); return false;");
            rightButton.setOnClick("removeMember('" + getRootForm().getAbsoluteName() + "', '" + leftSelect.getAbsoluteName() + "', '" + rightSelect.getAbsoluteName() + "'); return false;");
        }
        // the new selects show the values the box already holds
        leftSelect.setOptionMap(leftValues);
        rightSelect.setOptionMap(rightValues);

        // add event handler to form
        Form rootForm = getRootForm();
        String onSubmit = "";
        if (rootForm != null) {
            onSubmit = (String) rootForm.getAttribute("onSubmit");
            if (onSubmit == null) {
                onSubmit = "";
            }
            // Any existing selectMembers text in the form's onSubmit, including one added by
            // another combo box, stops this call from being added. That keeps repeated init calls
            // from adding it twice.
            if (onSubmit.indexOf("selectMembers") < 0) {
                onSubmit += "; selectMembers('" + getRootForm().getAbsoluteName() + "', '" + leftSelect.getAbsoluteName() + "', '" + rightSelect.getAbsoluteName() + "');";
                rootForm.setAttribute("onSubmit", onSubmit);
            }
        }
    }

    public void setParent(Widget parent) {
        // This works on the current root form before super.setParent runs, because getRootForm
        // depends on the parent.
        String onSubmit = "";
        Form rootForm = getRootForm();
        if (rootForm != null) {
            onSubmit = (String) rootForm.getAttribute("onSubmit");
            if (onSubmit == null) {
                onSubmit = "";
            }
            else {
                if (onSubmit.indexOf("selectMembers") >= 0) {
                    int i = onSubmit.indexOf("selectMembers");
                    onSubmit = onSubmit.substring(0, i) + " " + onSubmit.substring(i+"selectMembers".length());
                    rootForm.setAttribute("onSubmit", onSubmit);
                }
            }
        }
        super.setParent(parent);
    }

    /**
     * Gets the default template to display this widget.
     * @return The relative path to the default template.
     */
    public String getDefaultTemplate() {
        return DEFAULT_TEMPLATE;
    }
}
