/*
 * Checks that DaoQuery turns operators into a SQL fragment with "?" placeholders and a matching
 * argument array, both in the order the operators were added. Each operator writes its connector
 * word and then its condition in parentheses. A parenthesis operator nests its children inside one
 * pair of brackets.
 */
package test.kacang.model;

import java.util.Arrays;

import junit.framework.TestCase;

import kacang.model.DaoQuery;
import kacang.model.operator.OperatorEquals;
import kacang.model.operator.OperatorGreaterThan;
import kacang.model.operator.OperatorIn;
import kacang.model.operator.OperatorLessThan;
import kacang.model.operator.OperatorLike;
import kacang.model.operator.OperatorNotIn;
import kacang.model.operator.OperatorParenthesis;

public class TestDaoQuery extends TestCase {

    public void testOperatorsBuildStatementAndArguments() {
        DaoQuery query = new DaoQuery();
        query.addProperty(new OperatorEquals("name", "bob", "AND"));
        query.addProperty(new OperatorGreaterThan("age", new Integer(10), "AND"));
        query.addProperty(new OperatorLessThan("age", new Integer(20), "AND"));
        // The null element is left out, so three values give "IN (?,?)" and only "a" and "b" reach
        // the arguments.
        query.addProperty(new OperatorIn("id", new Object[] {"a", null, "b"}, "AND"));
        query.addProperty(new OperatorNotIn("id", new Object[] {"c"}, "AND"));
        // LIKE wraps its value in percent signs, so "example" is passed as "%example%".
        query.addProperty(new OperatorLike("email", "example", "OR"));
        assertEquals(" AND (name =?) AND (age >?) AND (age <?) AND (id IN (?,?)) AND (id NOT IN (?)) OR (email LIKE ?)",
                query.getStatement());
        assertEquals(Arrays.asList(new Object[] {"bob", new Integer(10), new Integer(20), "a", "b", "c", "%example%"}),
                Arrays.asList(query.getArray()));
    }

    public void testParenthesisWithNullFirstOperator() {
        OperatorParenthesis group = new OperatorParenthesis("AND");
        group.addOperator(new OperatorEquals("userId", "u1", null));
        group.addOperator(new OperatorLike("label", null, "OR"));
        // addProperty returns the query, so the call can be chained onto the constructor.
        DaoQuery query = new DaoQuery().addProperty(group);
        // The first child has a null connector, so no word is written before it, only spaces. A
        // null LIKE value still gives a placeholder, with "%%" as its argument.
        assertEquals(" AND(  (userId =?) OR (label LIKE ?))", query.getStatement());
        assertEquals(Arrays.asList(new Object[] {"u1", "%%"}), Arrays.asList(query.getArray()));
    }
}
