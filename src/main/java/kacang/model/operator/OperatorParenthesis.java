package kacang.model.operator;

import kacang.model.DaoQuery;

/**
 * Query object representing a parenthesis operator.
 *
 *
 * I18n Labels: none
 *
 */
public class OperatorParenthesis extends OperatorBase {
    /**
     * Nested operators are collected here: their statement forms the bracketed body.
     */
    private DaoQuery operators = new DaoQuery();

    /**
     * Constructs an empty <b>OperatorParenthesis</b> object.
     */
    public OperatorParenthesis() {
        super();
    }

    /**
     * Constructs a <b>OperatorParenthesis</b> object.
     * @param operator
     */
    public OperatorParenthesis(String operator) {
        setOperator(operator);
    }

    /**
     * Adds an operator to this parenthesis operator.
     * @param operator operator to add
     * @return parenthesis operator
     */
    public OperatorParenthesis addOperator(DaoOperator operator) {
        // Returns this so additions can be chained.
        this.operators.addProperty(operator);
        return this;
    }

    /**
     * Gets query statement for this operator.
     * @return query statement
     */
    public String getQueryString() {
        // E.g. operator "OR" around two nested operators gives " OR(" followed by their statement
        // and ")".
        return  " " + getOperator() + "(" + operators.getStatement() + ")";
    }

    /**
     * Gets operator values.
     * @return operator values (Object[])
     */
    public Object getValue() {
        // Bind values come from the nested operators, not from a value held by this operator.
        return operators.getArray();
    }
}
