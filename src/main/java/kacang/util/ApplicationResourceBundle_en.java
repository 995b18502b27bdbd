/*
 * Subclass of ApplicationResourceBundle whose getLocaleString override returns the fixed string
 * "en".
 */
package kacang.util;

public class ApplicationResourceBundle_en extends ApplicationResourceBundle {

    public String getLocaleString() {
        return "en";
    }
}
