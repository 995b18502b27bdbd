package kacang.stdui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kacang.ui.Event;
import kacang.ui.Forward;
import kacang.ui.Widget;

import org.apache.commons.collections.SequencedHashMap;

/**
 * A sortable selectbox
 */
public class SortableSelectBox extends SelectBox {
    private String functionName;

    /**
     * Creates this SortableSelectBox with no name and no parent.
     */
    public SortableSelectBox() {
        super();
        // With no arguments or a name only, the box shows 5 rows and allows multiple selection.
        this.setRows(5);
        this.setMultiple(true);        
    }

    /**
     * Creates this SelectBox with no parent.
     * @param name The selectbox's name - each field in a process form should have a unique name.  Please use alphanumerics characters only with no spaces.
     */
    public SortableSelectBox(String name) {
        super(name);
        this.setRows(5);
        this.setMultiple(true);
    }

    /**
     * Creates this SelectBox with no parent, and no option map.
     * @see kacang.stdui.SelectBox
     */
    public SortableSelectBox(String name, int rows, boolean multiple) {
        super(name, rows, multiple);
    }

    /**
     * Creates this SelectBox with selectbox option maps and selected option map.
     * @param name The selectbox's name - each field in a process form should have a unique name.  Please use alphanumerics characters only with no spaces.
     * @param optionMap  The option map with a KEY>VALUE relationship, where KEY is the selectbox KEY value, and VALUE is the option value displayed to the user.
     * @param selectedMap The selected option map, with a KEY>VALUE relationship, where KEY is the selectbox KEY value, and VALUE is the this field on and off switch.
     */
    public SortableSelectBox(String name, Map optionMap, Map selectedMap) {
        super(name, optionMap, selectedMap);
    }

    /**
     * Creates this SelectBox with selectbox option maps and selected option map.
     * @param name The selectbox's name - each field in a process form should have a unique name.  Please use alphanumerics characters only with no spaces.
     * @param optionMap  The option map with a KEY>VALUE relationship, where KEY is the selectbox KEY value, and VALUE is the option value displayed to the user.
     * @param selectedMap The selected option map, with a KEY>VALUE relationship, where KEY is the selectbox KEY value, and VALUE is the this field on and off switch.
     * @param multiple This selectbox's multiple selection flag
     * @param rows This selectbox's number of rows to display
     */
    public SortableSelectBox(String name, Map optionMap, Map selectedMap, boolean multiple, int rows) {
        super(name, optionMap, selectedMap, multiple, rows);
    }

    /**
     * Returns this Widget's default template.
     * @return The default template path.
     */
    public String getDefaultTemplate() {
        return "sortableselectbox";
    }

    public void setParent(Widget parent) {
        // Remove the previously registered function name so it does not occur twice.
        String onSubmit = "";
        Form rootForm = getRootForm();
        // functionName stays null until the box is first attached under a form, so the first
        // setParent has nothing to remove.
        if (rootForm != null && functionName != null) {
            onSubmit = (String) rootForm.getAttribute("onSubmit");
            if (onSubmit == null) {
                onSubmit = "";
            }
            else {
                if (onSubmit.indexOf(functionName) >= 0) {
                    int i = onSubmit.indexOf(functionName);
                    // Only the first occurrence is removed, and it is replaced with a space. This
                    // happens before the parent changes, so the old form is the one edited.
                    onSubmit = onSubmit.substring(0, i) + " " + onSubmit.substring(i+functionName.length());
                    rootForm.setAttribute("onSubmit", onSubmit);
                }
            }
        }
        super.setParent(parent);

        rootForm = getRootForm();
        if (rootForm != null) {
            onSubmit = (String) rootForm.getAttribute("onSubmit");
            if (onSubmit == null) {
                onSubmit = "";
            }
            // For example, the absolute name "f1.sb" appends "; f1_sbsubmit()". The text is kept
            // so the next setParent can remove it.
            functionName = "; " + getAbsoluteNameForJavaScript() + "submit()";
            onSubmit += functionName;
            rootForm.setAttribute("onSubmit", onSubmit);
        }
    }

    public Forward onSubmit(Event evt) {
        // rebuild the option map in the submitted order
        String[] values = evt.getRequest().getParameterValues(getAbsoluteName());
        // Arrays.asList gives a fixed-size list. setValue stores it as is, so later
        // addSelectedOption calls on this box would throw UnsupportedOperationException.
        Collection list = new ArrayList();
        if (values != null) {
            list = Arrays.asList(values);
        }
        setValue(list);

        Map oldOptionMap = this.getOptionMap();
        Map newOptionMap = new SequencedHashMap();
        // Options are rebuilt in submitted order, and unsubmitted options are dropped. For options
        // a→A, b→B, c→C with c and a submitted, the result is c→C, a→A. A submitted key that is
        // not an option maps to null.
        for (Iterator i=((List)getValue()).iterator(); i.hasNext(); ) {
            String value = (String)i.next();
            newOptionMap.put(value, oldOptionMap.get(value));
        }
        setOptionMap(newOptionMap);
        performValidation(evt);
        return null;
    }

    public String getAbsoluteNameForJavaScript() {
        // Dots become underscores so the name can be part of a JavaScript function name, for
        // example "f1.sb" becomes "f1_sb".
        return getAbsoluteName().replace(".".charAt(0), '_');
    }


}
