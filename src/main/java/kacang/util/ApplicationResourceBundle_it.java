/*
 * Subclass of ApplicationResourceBundle whose getLocaleString override returns the fixed string
 * "it".
 */
package kacang.util;

public class ApplicationResourceBundle_it extends ApplicationResourceBundle {

    public String getLocaleString() {
        return "it";
    }
}
