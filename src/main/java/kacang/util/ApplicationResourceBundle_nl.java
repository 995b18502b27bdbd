/*
 * Subclass of ApplicationResourceBundle whose getLocaleString override returns the fixed string
 * "nl".
 */
package kacang.util;

public class ApplicationResourceBundle_nl extends ApplicationResourceBundle {

    public String getLocaleString() {
        return "nl";
    }
}
