/*
 * Collects DaoOperator conditions in insertion order and turns them into a query fragment and an
 * argument array. addProperty appends to the properties collection and returns this for chaining.
 * getStatement joins each operator's query string with no separator. getArray walks the same
 * collection in the same order to build the arguments.
 */
package kacang.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import kacang.model.operator.DaoOperator;

public class DaoQuery {
    private Collection properties = new ArrayList();

    public Collection getProperties() {
        return properties;
    }

    /**
     * Replaces the collection that addProperty appends to, so the new collection must support add.
     */
    public void setProperties(Collection properties) {
        this.properties = properties;
    }

    public DaoQuery addProperty(DaoOperator property) {
        properties.add(property);
        return this;
    }

    /**
     * An empty collection yields an empty string, since nothing is appended.
     */
    public String getStatement() {
        String statement = "";
        for (Iterator i=properties.iterator(); i.hasNext();) {
            DaoOperator operator = (DaoOperator)i.next();
            statement+=operator.getQueryString();
        }
        return statement;
    }

    public Object[] getArray() {
        Collection list = new ArrayList();
        for (Iterator i=properties.iterator(); i.hasNext();) {
            DaoOperator operator = (DaoOperator)i.next();
            // A null value still takes one argument position, as an empty string. Arrays are
            // flattened without their null elements, which get no placeholder, and an empty array
            // adds nothing. Example: 5, {1, null, 2}, null gives [5, 1, 2, ""].
            if (operator.getValue()==null) {
                list.add(new String(""));
            }
            else if (operator.getValue() instanceof Object[]) {
                if (((Object[])operator.getValue()).length > 0)
                    list.addAll(Arrays.asList((Object[])operator.getValue()));
                list.removeAll(Collections.singleton(null));
            }
            else {
                list.add(operator.getValue());
            }
        }
        return list.toArray();

    }
}
