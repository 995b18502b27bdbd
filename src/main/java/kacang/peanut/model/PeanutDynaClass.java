/*
 * Implements the commons-beanutils DynaClass over a fixed array of DynaProperty. Lookups scan that
 * array by name. newInstance builds the bean with the bean class's no-argument constructor, and
 * the result must implement DynaBean for the cast to hold.
 */
package kacang.peanut.model;

import java.io.Serializable;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaClass;
import org.apache.commons.beanutils.DynaProperty;

/**
 * The DynaClass of a Peanut class: its properties, found by name.
 */
public class PeanutDynaClass implements DynaClass, Serializable {
    private String name;
    private Class beanClass;
    private DynaProperty[] properties;

    public PeanutDynaClass(String name, Class beanClass) {
        this(name, beanClass, new DynaProperty[0]);
    }

    public PeanutDynaClass(String name, Class beanClass, DynaProperty[] properties) {
        this.name = name;
        this.beanClass = beanClass;
        this.properties = properties;
    }

    public String getName() {
        return name;
    }

    /**
     * Gets the property of the given name, or null.
     */
    public DynaProperty getDynaProperty(String name) {
        // A linear scan that returns the first match. With duplicate names the earlier property
        // wins, and an unknown name gives null.
        for (int i = 0; i < properties.length; i++) {
            if (properties[i].getName().equals(name)) {
                return properties[i];
            }
        }
        return null;
    }

    public DynaProperty[] getDynaProperties() {
        // The internal array itself is returned, so changes to its elements show in later lookups.
        return properties;
    }

    public DynaBean newInstance() throws IllegalAccessException, InstantiationException {
        return (DynaBean) beanClass.newInstance();
    }
}
