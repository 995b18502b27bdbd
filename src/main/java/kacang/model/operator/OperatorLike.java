package kacang.model.operator;

public class OperatorLike extends OperatorBase {

    public OperatorLike() {
        super();
    }

    public OperatorLike(String property, Object value, String operator) {
        super(property, value, operator);
    }

    public String getQueryString() {
        return " " + getOperator() + " (" + getProperty() + " LIKE ?)";
    }

    /**
     * Matches the value anywhere in the column; a null value matches all.
     */
    public Object getValue() {
        return "%" + (value != null ? value.toString() : "") + "%";
    }
}
