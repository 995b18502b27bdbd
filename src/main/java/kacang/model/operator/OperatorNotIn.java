package kacang.model.operator;

/**
 * Query object representing the <b>NOT IN</b> operator.
 *
 * <b>id</b> NOT IN ?,?,..
 *
 *
 * I18n Labels: none
 *
 */
public class OperatorNotIn extends OperatorBase {

    /**
     * Constructs an empty <b>OperatorNotIn</b> object.
     */
    public OperatorNotIn() {
        super();
    }

    /**
     * Constructs a <b>OperatorNotIn</b> object.
     * @param operator
     */
    public OperatorNotIn(String property, Object value, String operator) {
        super(property, value, operator);
    }

    /**
     * Gets query statement for this operator.
     * @return query statement
     */
    public String getQueryString() {
        // Value must be an Object[]; any other type fails this cast.
        Object[] newValue = (Object[]) value;
        String query = "";
        for (int i=0; i<newValue.length; i++) {
            // Null elements get no placeholder.
            if (newValue[i] != null) {
                query += ",?";
            }
        }
        // With no non-null elements an empty string is returned; two values give " AND (id NOT IN
        // (?,?))".
        if (query.length() > 0) {
            query = query.substring(1);
            query = " " + getOperator() + " (" + getProperty() + " NOT IN (" + query + "))";
        }
        return query;
    }
}
