/*
 * Subclass of ApplicationResourceBundle whose getLocaleString override returns the fixed string
 * "ar".
 */
package kacang.util;

public class ApplicationResourceBundle_ar extends ApplicationResourceBundle {

    public String getLocaleString() {
        return "ar";
    }
}
