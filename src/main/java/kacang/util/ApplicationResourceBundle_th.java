/*
 * Subclass of ApplicationResourceBundle whose getLocaleString override returns the fixed string
 * "th".
 */
package kacang.util;

public class ApplicationResourceBundle_th extends ApplicationResourceBundle {

    public String getLocaleString() {
        return "th";
    }
}
