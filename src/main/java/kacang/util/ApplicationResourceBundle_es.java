/*
 * Subclass of ApplicationResourceBundle whose getLocaleString override returns the fixed string
 * "es".
 */
package kacang.util;

public class ApplicationResourceBundle_es extends ApplicationResourceBundle {

    public String getLocaleString() {
        return "es";
    }
}
