/*
 * Implements a property whose value lives in a JavaBean property of a wrapped object, found
 * through Commons BeanUtils by the property's name. getValue calls the getter and setValue the
 * setter on every access, so the wrapped object stays the only store of the value. A missing
 * descriptor or accessor, or any exception from the call, is logged and rethrown as a
 * RuntimeException that names only the property.
 */
package kacang.peanut.model;

import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Method;

import kacang.util.Log;

import org.apache.commons.beanutils.PropertyUtils;

public class PeanutBeanProperty extends PeanutProperty implements Serializable {

    /**
     * The bean whose accessors back this property; Peanut passes itself.
     */
    private Object object;

    public PeanutBeanProperty(Object object) {
        super();
        this.object = object;
    }

    public PeanutBeanProperty(Object object, String name, int type, String label, int widgetType, Object value, PeanutPropertyOptions options, String columnName, int columnType, int columnLength, PeanutPropertyValidator validator) {
        super(name, type, label, widgetType, value, options, columnName, columnType, columnLength, validator);
        this.object = object;
    }

    /**
     * For example, the name "id" on a Peanut resolves to getId() and returns the current id.
     */
    public Object getValue() {

        try {
            PropertyDescriptor descriptor = PropertyUtils.getPropertyDescriptor(this.object, super.getName());
            if (descriptor == null) {
                throw new NoSuchMethodException("Unknown property '" + super.getName() + "'");
            }
            Method readMethod = PropertyUtils.getReadMethod(descriptor);
            if (readMethod == null) {
                throw new NoSuchMethodException("Property '" + super.getName() + "' has no getter method");
            }
            Object value = readMethod.invoke(this.object);
            return value;
        }
        catch (Exception e) {
            Log.getLog(getClass()).error("Error setting property " + super.getName() + ": " + e.toString());
            throw new RuntimeException("Invalid property " + super.getName());
        }
    }

    public void setValue(Object value) {

        try {
            PropertyDescriptor descriptor = PropertyUtils.getPropertyDescriptor(this.object, super.getName());
            if (descriptor == null) {
                throw new NoSuchMethodException("Unknown property '" + super.getName() + "'");
            }
            Method writeMethod = PropertyUtils.getWriteMethod(descriptor);
            if (writeMethod == null) {
                throw new NoSuchMethodException("Property '" + super.getName() + "' has no setter method");
            }
            // The setter is invoked with a single argument, the new value, passed through as is
            // even when null.
            Object values[] = new Object[1];
            values[0] = value;
            writeMethod.invoke(this.object, values);
        }
        catch (Exception e) {
            Log.getLog(getClass()).error("Error setting property " + super.getName() + ": " + e.toString());
            throw new RuntimeException("Invalid property " + super.getName());
        }
    }
}
