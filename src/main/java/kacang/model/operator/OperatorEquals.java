package kacang.model.operator;

/**
 * Query object representing the <b>equals</b> operator.
 *
 *
 * I18n Labels: none
 *
 */
public class OperatorEquals extends OperatorBase {

    /**
     * Constructs an empty <b>OperatorEquals</b> object.
     */
    public OperatorEquals() {
        super();
    }

    /**
     * Constructs a <b>OperatorEquals</b> object.
     */
    public OperatorEquals(String property, Object value, String operator) {
        super(property, value, operator);
    }

    /**
     * Gets query statement for this operator.
     * @return query statement
     */
    public String getQueryString() {
        // Leading space lets fragments be joined in a row; e.g. operator "AND", property "name"
        // gives " AND (name =?)", one ? for the value.
        return  " " + getOperator() + " (" + getProperty() + " =?)";
    }
}
