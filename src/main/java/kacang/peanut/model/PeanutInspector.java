package kacang.peanut.model;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import kacang.Application;
import kacang.stdui.ButtonGroup;
import kacang.stdui.CheckBox;
import kacang.stdui.DateField;
import kacang.stdui.Form;
import kacang.stdui.FormField;
import kacang.stdui.Hidden;
import kacang.stdui.Radio;
import kacang.stdui.RichTextBox;
import kacang.stdui.SelectBox;
import kacang.stdui.TextBox;
import kacang.stdui.TextField;
import kacang.stdui.TimeField;
import kacang.util.Log;

import org.apache.commons.beanutils.PropertyUtils;

public class PeanutInspector implements Serializable
{
    public static Peanut newInstance(String type) throws InstantiationException, IllegalAccessException, ClassNotFoundException
    {
        Peanut peanut = null;

        Class clazz = null;
        try {
            // type must be a fully qualified class name with a public no-argument constructor. A
            // class that is not a Peanut fails the cast with ClassCastException.
            clazz = Class.forName(type);
            peanut = (Peanut)clazz.newInstance();
        }
        catch (ClassNotFoundException e) {
            throw e;
        }

        return peanut;
    }

    public static PeanutDao getDao()
    {
        // Requires PeanutModule to be registered with the Application, and its DAO must be a
        // PeanutDao.
        PeanutModule mod = (PeanutModule)Application.getInstance().getModule(PeanutModule.class);
        return (PeanutDao)mod.getDao();
    }

    /**
     * Inspects a Peanut object and returns a Map of PeanutProperty objects.
     * @param peanut The Peanut object to inspect.
     * @return Map of PeanutProperty objects with the key being the name of the property (of the Peanut object).
     */
    public Map inspect(Peanut peanut)
    {
        Map propertyMap = peanut.getMetaPropertyMap();
        return propertyMap;
    }

    /**
     * Creates a widget for the PeanutProperty. If no widget can be created for the PeanutProperty, then
     * it returns null.
     * @param property The PeanutProperty to create the widget for.
     * @return FormField object representing the widget created for the given PeanutProperty.
     */
    public FormField getWidget(PeanutProperty property)
    {
        // Widget codes are 10 to 100 in steps of 10. Any other code leaves field null, so no
        // validator is attached and null is returned.
        int widget = property.getWidgetType();
        String name = property.getName();
        String label = property.getLabel();
        Object value = property.getValue();
        PeanutPropertyOptions options = property.getOptions();
        FormField field = null;
        switch (widget)
        {
            case 10: // hidden
                field = new Hidden(name);
                if (value!= null) {
                    field.setValue(value);
                }
                break;
            case 20: // text field
                field = new TextField(name);
                if (value != null) {
                    // A text field receives the value's string form, while the other text widgets
                    // receive the object itself.
                    field.setValue(value.toString());
                }
                break;
            case 30: // text box
                field = new TextBox(name);
                if (value != null) {
                    field.setValue(value);
                }
                break;
            case 40: // rich text box
                field = new RichTextBox(name);
                if (value != null) {
                    field.setValue(value);
                }
                break;
            case 50: // checkbox
                if (options == null)
                {
                    field = new CheckBox(name);
                    ((CheckBox)field).setText(label);
                }
                else
                {
                    field = new ButtonGroup(name);
                    // getOptions() rebuilds the map on each call; for query-backed options each
                    // call runs the find again. Keys come out in insertion order.
                    Iterator i = options.getOptions().keySet().iterator();
                    while (i.hasNext())
                    {
                        String key = (String)i.next();
                        // Blank keys cannot serve as a button name, so they are skipped and
                        // logged.
                        if (key.trim().length()>0)
                        {
                            CheckBox checkbox = new CheckBox(key);
                            checkbox.setGroupName(name);
                            checkbox.setText((String)options.getOptions().get(key));
                            // The value must equal exactly one key to mark a button. A combined
                            // value such as "a;b" marks none; setWidget handles multi-key values.
                            if (key.equals(value)) {
                                // it is selected for the values
                                checkbox.setChecked(true);
                            }
                            field.addChild(checkbox);
                        }
                        else
                        {
                            Log.getLog(getClass()).error("PeanutProperty option key is empty for property " + name);
                        }
                    }
                }
                break;
            case 60: // radio
                if (options == null)
                {
                    field = new Radio(name);
                    ((Radio)field).setText(label);
                }
                else
                {
                    field = new ButtonGroup(name);
                    Iterator i = options.getOptions().keySet().iterator();
                    while (i.hasNext())
                    {
                        String key = (String)i.next();
                        if (key.trim().length()>0)
                        {
                            Radio radio = new Radio(key);
                            radio.setGroupName(name);
                            radio.setText((String)options.getOptions().get(key));
                            if (key.equals(value)) {
                                // it is selected for the values
                                radio.setChecked(true);
                            }
                            field.addChild(radio);
                        }
                        else
                        {
                            Log.getLog(getClass()).error("PeanutProperty option key is empty for property " + name);
                        }
                    }
                }
                break;
            case 70: // dropdown
                field = new SelectBox(name);
                // With no options the select box is created empty.
                if (options != null)
                {
                    ((SelectBox)field).setOptionMap(options.getOptions());
                }
                break;
            case 80: // multiple selection list box
                field = new SelectBox(name);
                if (options != null)
                {
                    ((SelectBox)field).setOptionMap(options.getOptions());
                }
                ((SelectBox)field).setMultiple(true);
                ((SelectBox)field).setRows(7);
                break;
            case 90: // date
                field = new DateField(name);
                break;
            case 100: // time
                field = new TimeField(name);
                break;
        }

        if (field != null)
        {
            // The validator's widget is added as a child of the field so it is checked together
            // with it.
            addValidator(field, property);
        }
        return field;
    }

    protected void addValidator(FormField field, PeanutProperty property)
    {
        PeanutPropertyValidator validator = property.getValidator();
        if (validator != null && validator.getWidget() != null)
        {
            field.addChild(validator.getWidget());
        }
    }

    /**
     * Constructs a Peanut object with data from a Form.
     * @param form The Form containing widgets with data from the user interface.
     * @param peanut The Peanut object to construct.
     * @return A Peanut object with data from a Form.
     * @throws IllegalAccessException
     * @throws NoSuchMethodException
     * @throws InvocationTargetException
     * @see org.apache.commons.beanutils.PropertyUtils#setSimpleProperty(Object, String, Object)
     */
    public Peanut constructObject(Form form, Peanut peanut) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException
    {
        Map properties = inspect(peanut);

        // Iterates over a copy of the keys, so changes to the property map while the loop runs
        // cannot disturb the iterator.
        Iterator i = new ArrayList(properties.keySet()).iterator();
        while (i.hasNext())
        {
            String key = (String)i.next();
            PeanutProperty property = (PeanutProperty)properties.get(key);
            FormField widget = (FormField)form.getChild(key);
            if (widget != null)
            {
                Object value = evalPropertyValue(widget, property);
                // PropertyUtils needs a public setter for key whose type accepts value, so
                // evalPropertyValue must return the matching wrapper type. Without a setter this
                // throws NoSuchMethodException.
                PropertyUtils.setSimpleProperty(peanut, key, value);
            }
        }

        return peanut;
    }

    protected Object evalPropertyValue(FormField field, PeanutProperty property)
    {
        // Data type codes match getDataType. Text (0) and unlisted codes go to the default branch.
        int dataType = property.getDataType();
        Object value = null;
        Object fieldValue = field.getValue();
        switch (dataType)
        {
            case 40: // integer
                if (fieldValue == null)
                {
                    value = new Integer(0);
                }
                else
                {
                    // Only a null value becomes zero. A non-numeric string, including "", throws
                    // NumberFormatException, which is not caught here.
                    int i = Integer.parseInt(fieldValue.toString());
                    value = new Integer(i);
                }
                break;
            case 50: // long
                if (fieldValue == null)
                {
                    value = new Long(0);
                }
                else
                {
                    long i = Long.parseLong(fieldValue.toString());
                    value = new Long(i);
                }
                break;
            case 70: // float
                if (fieldValue == null)
                {
                    value = new Float(0);
                }
                else
                {
                    float i = Float.parseFloat(fieldValue.toString());
                    value = new Float(i);
                }
                break;
            case 60: // double
                if (fieldValue == null)
                {
                    value = new Double(0);
                }
                else
                {
                    double i = Double.parseDouble(fieldValue.toString());
                    value = new Double(i);
                }
                break;
            case 10: // boolean
                // Any widget other than a CheckBox leaves the value null for a boolean property.
                if (field instanceof CheckBox)
                {
                    value = new Boolean(((CheckBox)field).isChecked());
                }
                break;
            case 80: // date
                // A date property bound to any other widget type gets null.
                if (field instanceof DateField)
                {
                    value = ((DateField)field).getDate();
                }
                else if (field instanceof TimeField)
                {
                    value = ((TimeField)field).getDate();
                }
                break;
            default:
                if (field instanceof SelectBox)
                {
                    // Joins the selected option keys with SEPARATOR_OPTION, e.g. keys "a" and "b"
                    // give "a;b". No selection gives "".
                    StringBuffer selected = new StringBuffer();
                    Map selectedOptions = ((SelectBox)field).getSelectedOptions();
                    int count = 0;
                    Iterator i = selectedOptions.keySet().iterator();
                    while (i.hasNext())
                    {
                        String key = (String)i.next();
                        if (count>0)
                        {
                            selected.append(PeanutPropertyOptions.SEPARATOR_OPTION);
                        }
                        selected.append(key);
                        count++;
                    }
                    value = selected.toString();
                }
                else if (field instanceof ButtonGroup)
                {
                    // Joins the names of the checked buttons. getWidget names each button after
                    // its option key, so the result is a key list such as "a;b".
                    StringBuffer selected = new StringBuffer();
                    Collection buttons = ((ButtonGroup)field).getButtons();
                    int count = 0;
                    Iterator i = buttons.iterator();
                    while (i.hasNext())
                    {
                        CheckBox cb = (CheckBox)i.next();

                        if (cb.isChecked())
                        {
                            if (count>0)
                            {
                                selected.append(PeanutPropertyOptions.SEPARATOR_OPTION);
                            }
                            selected.append(cb.getName());
                            count++;
                        }
                    }
                    value = selected.toString();
                }
                else
                {
                    // Text data types and unlisted codes keep the raw widget value without
                    // conversion.
                    value = field.getValue();
                }
        }
        return value;
    }

    public FormField setWidget(FormField field, PeanutProperty property)
    {
        if (property == null)
        {
            return field;
        }

        Object value = property.getValue();
        String widgetClass = field.getClass().getName();
        // The widget type is matched by exact class name, so subclasses of these widgets fall
        // through to the generic branch.
        if (CheckBox.class.getName().equals(widgetClass))
        {
            // set checkbox
            boolean checked = (value != null && Boolean.valueOf(value.toString()).booleanValue())
                    || "1".equals(String.valueOf(value));
            ((CheckBox)field).setChecked(checked);
        }
        else if (DateField.class.getName().equals(widgetClass))
        {
            // set datefield
            if (value instanceof Date)
            {
                ((DateField)field).setDate((Date)value);
            }
        }
        else if (TimeField.class.getName().equals(widgetClass))
        {
            // set timefield
            if (value instanceof Date)
            {
                ((TimeField)field).setDate((Date)value);
            }
        }
        else if (SelectBox.class.getName().equals(widgetClass))
        {
            // set selectbox
            if (value != null)
            {
                ArrayList selectedList = new ArrayList();
                // Splits a stored value like "a=Apple;b" into the keys ["a", "b"] and ignores any
                // text after '='. A blank segment, or one that is only '=', throws
                // NoSuchElementException.
                StringTokenizer st = new StringTokenizer(value.toString(), PeanutPropertyOptions.SEPARATOR_OPTION);
                while (st.hasMoreTokens())
                {
                    String option = st.nextToken().trim();
                    StringTokenizer st2 = new StringTokenizer(option, PeanutPropertyOptions.SEPARATOR_VALUE);
                    String key = st2.nextToken().trim();
                    selectedList.add(key);
                }

                String[] selected = (String[])selectedList.toArray(new String[0]);
                ((SelectBox)field).setSelectedOptions(selected);
            }
        }
        else if (ButtonGroup.class.getName().equals(widgetClass))
        {
            // set button group - checkbox / radio
            if (value != null)
            {
                ArrayList selectedList = new ArrayList();
                StringTokenizer st = new StringTokenizer(value.toString(), PeanutPropertyOptions.SEPARATOR_OPTION);
                while (st.hasMoreTokens())
                {
                    String option = st.nextToken().trim();
                    StringTokenizer st2 = new StringTokenizer(option, PeanutPropertyOptions.SEPARATOR_VALUE);
                    String key = st2.nextToken().trim();
                    selectedList.add(key);
                }

                Collection buttons = ((ButtonGroup)field).getButtons();
                Iterator i = buttons.iterator();
                while (i.hasNext())
                {
                    CheckBox cb = (CheckBox)i.next();
                    // Every button is set, so buttons whose key is not in the list are cleared.
                    cb.setChecked(selectedList.contains(cb.getName()));
                }
            }
        }
        else
        {
            // generic
            if (value != null)
            {
                field.setValue(value.toString());
            }
            else
            {
                // A null value clears any text left from earlier use of the widget.
                field.setValue("");
            }
        }

        return field;
    }

    public Class getDataType(PeanutProperty property)
    {
        Class clazz;
        // Uses the same data type codes as evalPropertyValue; unlisted codes map to String.
        switch (property.getDataType())
        {
            case 10: // boolean
                clazz = Boolean.class;
                break;
            case 80: // date
                clazz = Date.class;
                break;
            case 60: // double
                clazz = Double.class;
                break;
            case 70: // float
                clazz = Float.class;
                break;
            case 40: // integer
                clazz = Integer.class;
                break;
            case 50: // long
                clazz = Long.class;
                break;
            case 0: // text
                clazz = String.class;
                break;
            default: // default
                clazz = String.class;
        }
        return clazz;
    }

    // generate SQL

    /**
     * Gets the name of the table for the given Peanut object.
     * @param peanut The given Peanut object to retrieve database table name from.
     * @return Name of the database table for the given Peanut object.
     */
    public String getTableName(Peanut peanut)
    {
        // Dots become underscores and the result is lower-cased, e.g. "shop.Order" gives
        // "shop_order".
        return peanut.getTypeName().replace('.', '_').toLowerCase();
    }

    /**
     * Gets the column name (within database table) for the given PeanutProperty.
     * @param property The given PeanutProperty to retrieve database column name.
     * @return Column name (within database table) for the given PeanutProperty.
     */
    public String getColumnName(PeanutProperty property)
    {
        String colName = property.getColumnName();
        // Only null falls back to the property name; an empty column name is kept.
        if (colName == null)
        {
            colName = property.getName();
        }

        return colName;
    }

    /**
     * Gets the column type of the database column for the given PeanutProperty.
     * @return Column type of the database column for the given PeanutProperty.
     * @see java.sql.Types
     */
    public int getColumnType(PeanutProperty property)
    {
        return property.getColumnType();
    }

    /**
     * Gets the column type of the database column for the given PeanutProperty as a String object.
     * @param property The PeanutProperty to get the column type as a String object.
     * @return Column type of the database column for the given PeanutProperty as a String object.
     * @see java.sql.Types
     */
    public String getColumnTypeString(PeanutProperty property)
    {
        int columnType = getColumnType(property);

        String columnTypeString;
        // Codes are java.sql.Types constants. Several types collapse into one SQL type and
        // unlisted codes become VARCHAR, so the mapping does not round-trip.
        switch (columnType)
        {
            case -1: // LONGVARCHAR
            case 2005: // CLOB
                columnTypeString = "TEXT";
                break;
            case 1: // CHAR
                columnTypeString = "CHAR";
                break;
            case 12: // VARCHAR
                columnTypeString = "VARCHAR";
                break;
            case 93: // TIMESTAMP
            case 91: // DATE
            case 92: // TIME
                columnTypeString = "DATETIME";
                break;
            case -6: // TINYINT
            case  4: // INTEGER
            case -5: // BIGINT
                columnTypeString = "INT";
                break;
            case 8: // DOUBLE
            case 6: // FLOAT
            case 3: // DECIMAL
                columnTypeString = "FLOAT";
                break;

            default:
                columnTypeString = "VARCHAR";
        }

        return columnTypeString;
    }

    /**
     * Gets the length of database column for the given PeanutProperty.
     * @return Length of database column for the given PeanutProperty.
     */
    public int getColumnLength(PeanutProperty property)
    {
        return property.getColumnLength();
    }

    /**
     * Gets the SQL CREATE TABLE statement for database table of the given Peanut object.
     * @param peanut The given Peanut object to create.
     * @return SQL CREATE TABLE statement for the database table for the given Peanut object.
     */
    public String getSqlCreate(Peanut peanut)
    {
        StringBuffer buffer = new StringBuffer("CREATE TABLE ");
        buffer.append(getTableName(peanut));
        buffer.append(" (");
        int count = 0;
        Map propertyMap = inspect(peanut);
        // Columns appear in the order of the property map's values.
        Iterator i = new ArrayList(propertyMap.values()).iterator();
        while (i.hasNext())
        {
            PeanutProperty property = (PeanutProperty)i.next();
            String name = getColumnName(property);
            String columnType = getColumnTypeString(property);
            int columnLength  = getColumnLength(property);

            if (count != 0)
            {
                buffer.append(", ");
            }

            buffer.append(name);
            buffer.append(" ");
            buffer.append(columnType);
            // A length is written only when positive, e.g. "name VARCHAR (50), age INT".
            if (columnLength > 0)
            {
                buffer.append(" (");
                buffer.append(columnLength);
                buffer.append(")");
            }
            count++;
        }

        buffer.append(" )");

        return buffer.toString();
    }

    /**
     * Gets the SQL DROP TABLE statement for database table of the given Peanut object.
     * @param peanut The given Peanut object to drop.
     * @return SQL DROP TABLE statement for the database table for the given Peanut object.
     */
    public String getSqlDrop(Peanut peanut)
    {
        StringBuffer buffer = new StringBuffer("DROP TABLE ");
        buffer.append(getTableName(peanut));
        return buffer.toString();
    }

    /**
     * Gets the SQL INSERT INTO statement to insert a new Peanut object to the database table.
     * @param peanut The given Peanut object to insert.
     * @return SQL INSERT INTO statement to insert a new Peanut object to the database table.
     */
    public String getSqlInsert(Peanut peanut)
    {
        StringBuffer buffer = new StringBuffer("INSERT INTO ");
        buffer.append(getTableName(peanut));

        StringBuffer columnBuffer = new StringBuffer("");
        StringBuffer valuesBuffer = new StringBuffer("");

        int count = 0;
        Map propertyMap = inspect(peanut);
        Iterator i = new ArrayList(propertyMap.values()).iterator();
        while (i.hasNext())
        {
            PeanutProperty property = (PeanutProperty)i.next();
            String prop = property.getName();
            String name = getColumnName(property);

            if (count != 0)
            {
                columnBuffer.append(", ");
                valuesBuffer.append(", ");
            }

            columnBuffer.append(name);

            // Columns use column names while placeholders use property names, giving e.g. "INSERT
            // INTO shop_order (user_age, name ) VALUES (#age#, #name# )".
            valuesBuffer.append("#" + prop + "#");
            count++;
        }

        buffer.append(" (");
        buffer.append(columnBuffer);
        buffer.append(" )");
        buffer.append(" VALUES (");
        buffer.append(valuesBuffer);
        buffer.append(" )");

        return buffer.toString();
    }

    /**
     * Gets the UPDATE statement for the database table for the given Peanut object that matches the given criteria.
     * @param peanut The given Peanut object which data is updated.
     * @param query The WHERE criteria to be used in the UPDATE statement.
     * @return UPDATE statement for the database table for the given Peanut object.
     */
    public String getSqlUpdate(Peanut peanut, String query)
    {
        StringBuffer buffer = new StringBuffer("UPDATE ");
        buffer.append(getTableName(peanut));
        buffer.append(" SET ");
        int count = 0;
        Map propertyMap = inspect(peanut);

        // With a null query nothing follows SET, and the result is only "UPDATE <table> SET ".
        if (query != null)
        {
            Iterator i = new ArrayList(propertyMap.values()).iterator();
            while (i.hasNext())
            {
                PeanutProperty property = (PeanutProperty)i.next();
                String prop = property.getName();
                String name = getColumnName(property);

                if (count != 0)
                {
                    buffer.append(", ");
                }

                buffer.append(name);
                buffer.append("=");
                // Placeholders carry the property name, not the column name, e.g.
                // "user_age=#age#".
                buffer.append("#" + prop + "#");

                if (query != null)
                {
                    // replace property names in the query with column names
                    int index = query.indexOf(prop);
                    while (index >= 0)
                    {
                        int endIndex = index + prop.length();
                        String pre = query.substring(0, index);
                        String post = query.substring(endIndex);

                        query = pre + name + post;
                        // Searching resumes right after the inserted column name, so it is never
                        // rescanned. For example, prop "age" (3 chars), name "user_age" (8 chars)
                        // and query "age > 5" give index 0 and endIndex 3. The new query is
                        // "user_age > 5" and the next search starts at 8 - 3 + 3 = 8. Matching is
                        // by plain substring, not by whole word.
                        index = query.indexOf(prop, name.length()-prop.length()+endIndex);
                    }
                }
                count++;
            }
            buffer.append(" WHERE ");
            buffer.append(query);
        }

        return buffer.toString();
    }

    /**
     * Gets the DELETE statement for the database table for the given Peanut object that matches the given criteria.
     * @param peanut The given Peanut object which data is deleted.
     * @param query The WHERE criteria to be used in the DELETE statement.
     * @return DELETE statement for the database table for the given Peanut object.
     */
    public String getSqlDelete(Peanut peanut, String query)
    {
        StringBuffer buffer = new StringBuffer("DELETE FROM ");
        buffer.append(getTableName(peanut));
        // query
        Map propertyMap = inspect(peanut);
        // A null query leaves out the WHERE clause, so the statement covers every row of the
        // table.
        if (query != null)
        {
            Iterator i = new ArrayList(propertyMap.values()).iterator();
            while (i.hasNext())
            {
                PeanutProperty property = (PeanutProperty)i.next();
                String prop = property.getName();
                String name = getColumnName(property);

                if (query != null)
                {
                    // replace property names in the query with column names
                    int index = query.indexOf(prop);
                    while (index >= 0)
                    {
                        int endIndex = index + prop.length();
                        String pre = query.substring(0, index);
                        String post = query.substring(endIndex);

                        query = pre + name + post;
                        // Resume after the inserted column name; see the worked example in
                        // getSqlUpdate.
                        index = query.indexOf(prop, name.length()-prop.length()+endIndex);
                    }
                }
            }
            buffer.append(" WHERE ");
            buffer.append(query);
        }

        return buffer.toString();
    }

    public String getSqlSelect(Peanut peanut, String[] properties, String query, String sort, boolean desc)
    {
        StringBuffer buffer = new StringBuffer("SELECT ");
        StringBuffer columnBuffer = new StringBuffer("");
        int count = 0;

        Map propertyMap = inspect(peanut);
        Collection propertyList = null;

        if (properties != null)
        {
            propertyList = Arrays.asList(properties);
        }

        Iterator i = new ArrayList(propertyMap.values()).iterator();
        while (i.hasNext())
        {
            PeanutProperty property = (PeanutProperty)i.next();
            String prop = property.getName();
            String name = getColumnName(property);

            // A null properties array selects every column.
            if (properties == null || propertyList.contains(prop))
            {
                if (count != 0)
                {
                    columnBuffer.append(", ");
                }

                columnBuffer.append(name);

                // Aliases a renamed column back to its property name, e.g. "user_age AS 'age'", so
                // result columns carry property names.
                if (!prop.equals(name))
                {
                    columnBuffer.append(" AS '");
                    columnBuffer.append(prop);
                    columnBuffer.append("'");
                }

                count++;
            }


            if (query != null && query.trim().length()>0)
            {
                // replace property names in the query with column names
                int index = query.indexOf(prop);
                while (index >= 0)
                {
                    int endIndex = index + prop.length();
                    String pre = query.substring(0, index);
                    String post = query.substring(endIndex);

                    query = pre + name + post;
                    // Same rewrite as in getSqlUpdate. It runs for every property, including ones
                    // not in the selected column list, so the WHERE clause can refer to any
                    // property.
                    index = query.indexOf(prop, name.length()-prop.length()+endIndex);
                }
            }
        }

        buffer.append(columnBuffer);
        buffer.append(" FROM ");
        buffer.append(getTableName(peanut));

        if (query != null && query.trim().length()>0)
        {
            buffer.append(" WHERE ");
            buffer.append(query);
        }

        if (sort != null)
        {
            buffer.append(" ORDER BY ");
            // sort must be a property name, i.e. a key of the property map. An unknown name gives
            // a null property, and getColumnName then throws NullPointerException.
            PeanutProperty property = (PeanutProperty)propertyMap.get(sort);
            buffer.append(getColumnName(property));
            if (desc)
            {
                buffer.append(" DESC");
            }
        }

        return buffer.toString();
    }

    public String getSqlSelectCount(Peanut peanut, String query)
    {
        // The count is returned under the column alias "total".
        StringBuffer buffer = new StringBuffer("SELECT COUNT(*) AS total FROM ");
        buffer.append(getTableName(peanut));

        Map propertyMap = inspect(peanut);

        // A null or blank query means no WHERE clause.
        if (query != null && query.trim().length()>0)
        {
            Iterator i = new ArrayList(propertyMap.values()).iterator();
            while (i.hasNext())
            {
                PeanutProperty property = (PeanutProperty)i.next();
                String prop = property.getName();
                String name = getColumnName(property);

                // replace property names in the query with column names
                int index = query.indexOf(prop);
                while (index >= 0)
                {
                    int endIndex = index + prop.length();

                    String pre = query.substring(0, index);
                    String post = query.substring(endIndex);
                    query = pre + name + post;

                    // Resume after the inserted column name; see the worked example in
                    // getSqlUpdate.
                    index = query.indexOf(prop, name.length()-prop.length()+endIndex);
                }

            }
            buffer.append(" WHERE ");
            buffer.append(query);
        }

        return buffer.toString();
    }
}
