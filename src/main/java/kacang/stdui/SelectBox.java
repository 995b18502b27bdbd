package kacang.stdui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import kacang.ui.Event;
import kacang.ui.Forward;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections.SequencedHashMap;

/**
 * A selectbox form field to display a list of options that is single-/multi-selectable.
 * The selectbox uses a map to store the options to be selected by the user, and a list
 * to represent the keys of options selected.  Each key in the keyset of the option map
 * is associated with a value which is the option value that gets displayed to the user.
 */
public class SelectBox extends FormField {
    public final static String SEPARATOR_OPTION = ";";
    public final static String SEPARATOR_VALUE  = "=";

    private Map optionMap;
    /**
     * optionMap maps option key to display text. values and selectedMap both hold the selected
     * keys: values keeps their order, and selectedMap maps each key to Boolean.TRUE.
     */
    private Map selectedMap = new SequencedHashMap();
    private List values = new ArrayList();

    private int rows;
    private boolean multiple;

    private String onBlur;
    private String onChange;
    private String onFocus;

    /**
     * Creates this SelectBox with no name and no parent.
     */
    public SelectBox() {
        optionMap = new SequencedHashMap();
        selectedMap = new SequencedHashMap();
    }

    /**
     * Creates this SelectBox with no parent.
     * @param name The selectbox's name - each field in a process form should have a unique name.  Please use alphanumerics characters only with no spaces.
     */
    public SelectBox(String name) {
        super(name);
        optionMap = new SequencedHashMap();
        selectedMap = new SequencedHashMap();
    }

    /**
     * Creates this SelectBox with no parent, and no option map.
     * @param name The selectbox's name - each field in a process form should have a unique name.  Please use alphanumerics characters only with no spaces.
     * @param rows The number of rows to display the select box with.
     * @param multiple True if multiple selection is allowed.
     */
    public SelectBox(String name, int rows, boolean multiple) {
        // This constructor leaves optionMap null. addOption, removeOption and removeAllOptions
        // throw NullPointerException until setOptionMap or setOptions(Collection, ...) is called.
        super(name);
        this.rows = rows;
        this.multiple = multiple;
    }

    /**
     * Creates this SelectBox with selectbox option maps and selected option map.
     * @param name The selectbox's name - each field in a process form should have a unique name.  Please use alphanumerics characters only with no spaces.
     * @param optionMap  The option map with a KEY>VALUE relationship, where KEY is the selectbox KEY value, and VALUE is the option value displayed to the user.
     * @param selectedMap The selected option map, with a KEY>VALUE relationship, where KEY is the selectbox KEY value, and VALUE is the this field on and off switch.
     */
    public SelectBox(String name, Map optionMap, Map selectedMap) {
        super(name);

        // Both maps are stored as passed, so changes the caller makes to them later show up in
        // this box.
        this.selectedMap = selectedMap;
        this.optionMap = optionMap;
    }

    /**
     * Creates this SelectBox with selectbox option maps and selected option map.
     * @param name The selectbox's name - each field in a process form should have a unique name.  Please use alphanumerics characters only with no spaces.
     * @param optionMap  The option map with a KEY>VALUE relationship, where KEY is the selectbox KEY value, and VALUE is the option value displayed to the user.
     * @param selectedMap The selected option map, with a KEY>VALUE relationship, where KEY is the selectbox KEY value, and VALUE is the this field on and off switch.
     * @param multiple This selectbox's multiple selection flag
     * @param rows This selectbox's number of rows to display
     */
    public SelectBox(String name, Map optionMap, Map selectedMap, boolean multiple, int rows) {
        super(name);

        this.optionMap = optionMap;
        this.selectedMap = selectedMap;
        this.multiple = multiple;
        this.rows = rows;
    }

    /**
     * Gets this SelectBox's value which is a List of selected option values.
     * @return A List of selected option values.
     */
    public Object getValue() {
        return values;
    }

    /**
     * Sets this SelectBox's value - a List of selected option keys should be passed in.
     * Refer to getValue().
     * @param newValues The key values of new selected options.
     */
    public void setValue(Object newValues) {
        // newValues must be a List. Keys go through toString, so Integer 3 is selected as "3". A
        // duplicate stays in values but appears only once in selectedMap.
        values = (List) newValues;
        selectedMap = new SequencedHashMap();
        for (Iterator i = values.iterator(); i.hasNext();) {
            Object obj = i.next();
            selectedMap.put(obj.toString(), Boolean.TRUE);
        }
    }

    /**
     * This method adds one selected option given the option KEY value.
     * @param key the selectbox KEY value.
     * @return This SelectBox instance.
     */
    public SelectBox addSelectedOption(String key) {
        // Unlike setValue and setSelectedOptions, this never adds a key to values twice.
        if (!values.contains(key)) {
            values.add(key);
        }
        selectedMap.put(key, Boolean.TRUE);
        return this;
    }

    /**
     * Deselects all selected options and select new options specified by KEY values.
     * @param keys An array of selectbox KEY values.
     */
    public void setSelectedOptions(String[] keys) {
        selectedMap = new SequencedHashMap();
        values = new ArrayList();
        // keys must not be null. Duplicates are kept in values.
        for (int i=0; i<keys.length; i++) {
            selectedMap.put(keys[i], Boolean.TRUE);
            values.add(keys[i]);
        }
    }

    /**
     * Convenience method to select a single option.
     * @param key The key to select.
     */
    public void setSelectedOption(String key) {
        selectedMap = new SequencedHashMap();
        values = new ArrayList();
        selectedMap.put(key, Boolean.TRUE);
        values.add(key);
    }


    /**
     * The onBlur JavaScript action.
     * @return This SelectBox's onBlur JavaScript action.
     */
    public String getOnBlur() {
        return onBlur;
    }

    /**
     * Sets this SelectBox's onBlur JavaScript action.
     * @param onBlur New JavaScript onBlur action.
     */
    public void setOnBlur(String onBlur) {
        this.onBlur = onBlur;
    }

    /**
     * Gets this SelectBox's onChange JavaScript action.
     * @return This SelectBox's onChange JavaScript action.
     */
    public String getOnChange() {
        return onChange;
    }

    /**
     * Sets this SelectBox's onChange JavaScript action.
     * @param onChange New JavaScript onChange action.
     */
    public void setOnChange(String onChange) {
        this.onChange = onChange;
    }

    /**
     * Gets this SelectBox's onFocus JavaScript action.
     * @return This SelectBox's onFocus JavaScript action.
     */
    public String getOnFocus() {
        return onFocus;
    }

    /**
     * Sets this SelectBox's onFocus JavaScript action.
     * @param onFocus New JavaScript onFocus action.
     */
    public void setOnFocus(String onFocus) {
        this.onFocus = onFocus;
    }

    /**
     * Sets the options with:
     * Key 1=Value 1; Key 2=Value 2; Key 3=Value 3
     * @param options key=value separated by ;
     */
    public void setOptions(String options) {
        // Options are added to the existing ones: "a=Apple; b=Banana" adds a→Apple and b→Banana.
        // An entry without "=" throws NoSuchElementException, and "k=v=w" keeps only k→v.
        StringTokenizer st = new StringTokenizer(options, SEPARATOR_OPTION);
        while (st.hasMoreTokens()) {
            String option = st.nextToken().trim();
            StringTokenizer st2 = new StringTokenizer(option, SEPARATOR_VALUE);
            String key = st2.nextToken().trim();
            String value = st2.nextToken().trim();
            addOption(key, value);
        }
    }

    /**
     * Sets the options map to this selectbox's option map.
     * @param optionMap  The option map.
     */
    public void setOptionMap(Map optionMap) {
        // The map is copied into a SequencedHashMap, so the caller's later changes do not affect
        // this box, and the caller's iteration order is kept.
        this.optionMap = new SequencedHashMap(optionMap);
    }

    /**
     * Sets the options given a collection of beans, with propertyKey and propertyValue
     * as the key and value of the option map.
     * @param optionList List of objects.
     * @param propertyKey propertyKey map key property.
     * @param propertyValue propertyValue map value property.
     */
    public void setOptions(Collection optionList, String propertyKey, String propertyValue) {
        // This replaces all existing options. Beans whose key or value property cannot be read are
        // skipped without notice, and options follow the collection's iteration order.
        optionMap = new SequencedHashMap();
        for (Iterator i = optionList.iterator(); i.hasNext(); ) {
            Object obj = i.next();
            try {
                String key = BeanUtils.getSimpleProperty(obj, propertyKey);
                String value = BeanUtils.getSimpleProperty(obj, propertyValue);
                optionMap.put(key, value);
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Adds an option key and displayable value to the option map of this SelectBox
     * @param key The option key which will be selected
     * @param value The option value which will be displayed to users
     */
    public void addOption(String key, String value) {
        optionMap.put(key, value);
    }

    /**
     * Removes an option key from the option map of this SelectBox
     * @param key The option key to remove
     */
    public void removeOption(String key) {
        optionMap.remove(key);
    }

    /**
     * Removes all existing options from the option map of this SelectBox
     */
    public void removeAllOptions() {
        optionMap.clear();
    }

    /**
     * Returns all options mapped
     * @return The option map, with the option KEY value to the option VALUE
     */
    public Map getOptionMap() {
        return optionMap;
    }

    public Forward onSubmit(Event evt) {
        // A missing parameter means nothing was selected, so the selection is cleared rather than
        // left as it was. Validation runs only after the new value is set.
        String[] values = evt.getRequest().getParameterValues(getAbsoluteName());
        if (values != null) {
            setValue(Arrays.asList(values));
        } else {
            setValue(new ArrayList());
        }
        performValidation(evt);
        return null;
    }

    /**
     * Gets the multiple flag
     * @return True if this selectbox is multi-selectable
     */
    public boolean isMultiple() {
        return multiple;
    }

    /**
     * Sets the multiple selection flag
     * @param multiple True if this selectbox is multi-selectable
     */
    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    /**
     * Gets the number of rows to be displayed for this selectbox
     * @return The number of rows to display
     */
    public int getRows() {
        return rows;
    }

    /**
     * Sets the number of rows to be displayed for this selectbox
     * @param rows The number of rows to display
     */
    public void setRows(int rows) {
        this.rows = rows;
    }

    /**
     * Gets the selected options map, with the selected option key, selected or not, as boolean
     * @see #getValue()
     * @return The selected option map
     */
    public Map getSelectedOptions() {
        // The live map is returned, and setValue and the setSelected methods replace it with a new
        // one.
        return selectedMap;
    }

    /**
     * Returns this Widget's default template.
     * @return The default template path.
     */
    public String getDefaultTemplate() {
        return "selectbox";
    }
}
