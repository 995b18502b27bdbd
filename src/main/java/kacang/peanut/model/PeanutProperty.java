package kacang.peanut.model;

import java.io.Serializable;

/**
 * One property of a Peanut: how it is typed, labelled, edited, validated and stored, and its
 * value.
 */
public class PeanutProperty implements Serializable {
    private String name;
    private int dataType;
    private String label;
    private int widgetType;
    private Object value;
    private PeanutPropertyOptions options;
    private String columnName;
    private int columnType;
    private int columnLength;
    private PeanutPropertyValidator validator;

    public PeanutProperty() {
    }

    /**
     * @param name the property's name
     * @param dataType one of Peanut's DATA_ codes
     * @param label the label its field and column show
     * @param widgetType one of Peanut's FORM_ codes
     * @param value its value
     * @param options the options of a radio, select or list box, or null
     * @param columnName its column, or null for its name
     * @param columnType its column's java.sql.Types code
     * @param columnLength its column's length, or 0 for none
     * @param validator the validator of its field, or null
     */
    public PeanutProperty(String name, int dataType, String label, int widgetType, Object value, PeanutPropertyOptions options,
                          String columnName, int columnType, int columnLength, PeanutPropertyValidator validator) {
        this.name = name;
        this.dataType = dataType;
        this.label = label;
        this.widgetType = widgetType;
        this.value = value;
        this.options = options;
        this.columnName = columnName;
        this.columnType = columnType;
        this.columnLength = columnLength;
        this.validator = validator;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getWidgetType() {
        return widgetType;
    }

    public void setWidgetType(int widgetType) {
        this.widgetType = widgetType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public PeanutPropertyOptions getOptions() {
        return options;
    }

    public void setOptions(PeanutPropertyOptions options) {
        this.options = options;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public int getColumnType() {
        return columnType;
    }

    public void setColumnType(int columnType) {
        this.columnType = columnType;
    }

    public int getColumnLength() {
        return columnLength;
    }

    public void setColumnLength(int columnLength) {
        this.columnLength = columnLength;
    }

    public PeanutPropertyValidator getValidator() {
        return validator;
    }

    public void setValidator(PeanutPropertyValidator validator) {
        this.validator = validator;
    }
}
