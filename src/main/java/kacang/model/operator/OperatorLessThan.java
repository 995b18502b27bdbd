package kacang.model.operator;

/**
 * Query object representing the <b>less than</b> operator.
 *
 *
 * I18n Labels: none
 *
 */
public class OperatorLessThan extends OperatorBase {

    /**
     * Constructs an empty <b>OperatorLessThan</b> object.
     */
    public OperatorLessThan() {
        super();
    }

    /**
     * Constructs a <b>OperatorLessThan</b> object.
     * @param operator
     */
    public OperatorLessThan(String property, Object value, String operator) {
        super(property, value, operator);
    }

    /**
     * Gets query statement for this operator.
     * @return query statement
     */
    public String getQueryString() {
        // E.g. operator "AND", property "age" gives " AND (age <?)"; the single ? binds the value.
        return  " " + getOperator() + " (" + getProperty() + " <?)";
    }
}
