/*
 * Defines a data object whose fields are described by property metadata and exposed through the
 * DynaBean interface, with persistence handed to PeanutDao. Each property is registered with
 * addProperty, which stores its metadata in insertion order, records its current value and
 * rebuilds the DynaClass from the data types the DAO's inspector reports. Reads go through the
 * property object, and writes update both the property and the value map. The DAO is looked up
 * from the application's PeanutModule on every call, so that module must be registered before any
 * Peanut is built, since the constructor already adds the id property.
 */
package kacang.peanut.model;

import java.io.Serializable;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kacang.Application;
import kacang.model.DaoException;
import kacang.model.DataObjectNotFoundException;
import kacang.model.DefaultDataObject;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaClass;
import org.apache.commons.beanutils.DynaProperty;
import org.apache.commons.collections.SequencedHashMap;

public class Peanut extends DefaultDataObject implements DynaBean, Serializable {
    /**
     * Data type codes given to property metadata; the id property uses DATA_STRING.
     */
    public static final int DATA_STRING = 0;
    public static final int DATA_BOOLEAN = 10;
    public static final int DATA_BYTE = 20;
    public static final int DATA_CHAR = 30;
    public static final int DATA_INT = 40;
    public static final int DATA_LONG = 50;
    public static final int DATA_DOUBLE = 60;
    public static final int DATA_FLOAT = 70;
    public static final int DATA_DATE = 80;

    /**
     * Form widget codes; the id property uses FORM_NONE.
     */
    public static final int FORM_NONE = 0;
    public static final int FORM_HIDDEN = 10;
    public static final int FORM_TEXTFIELD = 20;
    public static final int FORM_TEXTBOX = 30;
    public static final int FORM_RICHTEXTBOX = 40;
    public static final int FORM_CHECKBOX = 50;
    public static final int FORM_RADIO = 60;
    public static final int FORM_SELECTBOX = 70;
    public static final int FORM_LISTBOX = 80;
    public static final int FORM_DATEFIELD = 90;
    public static final int FORM_TIMEFIELD = 100;

    private String id;
    private String name;

    /**
     * updateDynaClass replaces this on every add or remove, so this initial class with no
     * properties lasts only until the constructor's addProperty runs.
     */
    private DynaClass dynaClass = new PeanutDynaClass(this.getClass().getName(), this.getClass());
    /**
     * Property metadata keyed by name; the sequenced map keeps insertion order, which becomes the
     * order of the DynaClass properties.
     */
    private Map metaPropertyMap = new SequencedHashMap();
    /**
     * Values by name as last stored by addProperty or setProperty; direct setters such as setId
     * bypass it, so it can differ from what getProperty returns.
     */
    private Map propertyMap = new HashMap();


    public Peanut() {
        // Binds id to this object's getId and setId through a bean property mapped to a VARCHAR
        // column of length 255.
        addProperty(new PeanutBeanProperty(this, "id", DATA_STRING, "ID", FORM_NONE, null, null, null, Types.VARCHAR, 255, null));
    }


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTypeName() {
        return this.getClass().getName();
    }


    public Map getMetaPropertyMap() {
        return metaPropertyMap;
    }

    public Map getPropertyMap() {
        return propertyMap;
    }

    /**
     * A property whose name already exists replaces the earlier metadata and value.
     */
    public void addProperty(PeanutProperty property) {
        metaPropertyMap.put(property.getName(), property);
        propertyMap.put(property.getName(), property.getValue());
        updateDynaClass();
    }

    public void removeMetaProperty(String name) {
        metaPropertyMap.remove(name);
        propertyMap.remove(name);
        updateDynaClass();
    }

    /**
     * Builds a fresh DynaClass rather than editing the old one; each call asks the DAO inspector
     * to map every property's metadata to a Java class.
     */
    protected void updateDynaClass() {
        ArrayList list = new ArrayList();
        Iterator i = getMetaPropertyMap().values().iterator();
        while (i.hasNext()) {
            PeanutProperty property = (PeanutProperty)i.next();
            String name = property.getName();
            Class type = getDao().getInspector().getDataType(property);
            org.apache.commons.beanutils.DynaProperty dynaProp = new DynaProperty(name, type);
            list.add(dynaProp);
        }

        DynaProperty[] array = (DynaProperty[])list.toArray(new DynaProperty[0]);

        dynaClass = new PeanutDynaClass(this.getClass().getName(), this.getClass(), array);
    }

    /**
     * Names with no metadata are ignored without error, unlike getProperty, which throws.
     */
    public void setProperty(String name, Object value) {

        PeanutProperty property = (PeanutProperty)metaPropertyMap.get(name);
        if(property != null) {
            property.setValue(value);
            propertyMap.put(name, value);
        }
    }

    public Object getProperty(String name) {
        // Reads through the property every time, not from propertyMap; a name with no metadata
        // throws IllegalArgumentException, as a DynaBean does.
        PeanutProperty p = (PeanutProperty) metaPropertyMap.get(name);
        if (p == null) {
            throw new IllegalArgumentException("No property " + name);
        }
        return p.getValue();
    }

    public PeanutModule getModule() {
        PeanutModule module = (PeanutModule)Application.getInstance().getModule(PeanutModule.class);
        return module;
    }

    public PeanutDao getDao() {
        PeanutModule module = getModule();
        return (PeanutDao)module.getDao();
    }


    public PeanutInspector getInspector() {
        return getDao().getInspector();
    }

    public void create() throws DaoException {
        getDao().create(this);
    }

    public void update() throws DaoException {
        getDao().update(this);
    }

    public void delete() throws DaoException {
        getDao().delete(this);
    }

    /**
     * Returns a new instance of this object's class loaded by the DAO; this object is not filled
     * in.
     */
    public Peanut load(Object key) throws DataObjectNotFoundException, DaoException {
        return (Peanut)getDao().load(this.getClass(), key);
    }

    public Collection find(String query, Object params, String[] properties, String sort, boolean desc, int start, int rows) throws DaoException {
        return getDao().find(this.getClass(), query, params, properties, sort, desc, start, rows);
    }

    public int count(String query, Object params) throws DaoException {
        return getDao().count(this.getClass(), query, params);
    }


    /**
     * Only simple properties are supported: the indexed and mapped DynaBean methods below return
     * false or null, or do nothing.
     */
    public boolean contains(String name, String key) {
        return false;
    }

    public Object get(String name) {
        return getProperty(name);
    }

    public Object get(String name, int index) {
        return null;
    }

    public Object get(String name, String key) {
        return null;
    }

    public DynaClass getDynaClass() {
        return dynaClass;
    }

    public void remove(String name, String key) {
    }

    public void set(String name, Object value) {
        setProperty(name, value);
    }

    public void set(String name, int index, Object value) {
    }

    public void set(String name, String key, Object value) {
    }
}
