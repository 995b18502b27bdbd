/*
 * Subclass of ApplicationResourceBundle whose getLocaleString override returns the fixed string
 * "sv".
 */
package kacang.util;

public class ApplicationResourceBundle_sv extends ApplicationResourceBundle {

    public String getLocaleString() {
        return "sv";
    }
}
