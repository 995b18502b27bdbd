package kacang.model.operator;

/**
 * The base of the query operators: a property, its value and the joining operator
 * (AND, OR, AND NOT), which may be null for the first condition of a group.
 */
public abstract class OperatorBase implements DaoOperator {
    protected String property;
    protected Object value;
    protected String operator;

    public OperatorBase() {
    }

    public OperatorBase(String property, Object value, String operator) {
        this.property = property;
        this.value = value;
        this.operator = operator;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getOperator() {
        return operator != null ? operator : "";
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }
}
