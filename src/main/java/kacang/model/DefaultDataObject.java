package kacang.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A data object with an id and a map of named properties. JdbcUtil falls back to
 * the mapped property "property" for columns that have no bean setter.
 */
public class DefaultDataObject implements DataObject, Serializable {
    private String id;
    private Map propertyMap = new HashMap();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Object getProperty(String property) {
        return propertyMap.get(property);
    }

    public void setProperty(String property, Object value) {
        propertyMap.put(property, value);
    }

    public Map getPropertyMap() {
        return propertyMap;
    }
}
