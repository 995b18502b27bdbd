package kacang.model.operator;

/**
 * Query object representing the <b>greater than</b> operator.
 *
 *
 * I18n Labels: none
 *
 */
public class OperatorGreaterThan extends OperatorBase {

    /**
     * Constructs an empty <b>OperatorGreaterThan</b> object.
     */
    public OperatorGreaterThan() {
        super();
    }

    /**
     * Constructs a <b>OperatorGreaterThan</b> object.
     * @param operator
     */
    public OperatorGreaterThan(String property, Object value, String operator) {
        super(property, value, operator);
    }

    /**
     * Gets query statement for this operator.
     * @return query statement
     */
    public String getQueryString() {
        // Leading space lets fragments be joined; e.g. operator "AND", property "price" gives "
        // AND (price >?)", with one ? binding the value.
        return  " " + getOperator() + " (" + getProperty() + " >?)";
    }
}
