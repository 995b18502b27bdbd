package kacang.model.operator;

/**
 * Query object representing the <b>IN</b> operator.
 *
 * <b>id</b> IN ?,?,..
 *
 *
 * I18n Labels: none
 *
 */
public class OperatorIn extends OperatorBase {

    /**
     * Constructs an empty <b>OperatorIn</b> object.
     */
    public OperatorIn() {
        super();
    }

    /**
     * Constructs a <b>OperatorIn</b> object.
     * @param operator
     */
    public OperatorIn(String property, Object value, String operator) {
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
        // With no non-null elements an empty string is returned; three values give " AND (id IN
        // (?,?,?))".
        if (query.length() > 0) {
            query = query.substring(1);
            query = " " + getOperator() + " (" + getProperty() + " IN (" + query + "))";
        }
        return query;
    }
}
