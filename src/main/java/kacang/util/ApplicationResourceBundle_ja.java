/*
 * Subclass of ApplicationResourceBundle whose getLocaleString override returns the fixed string
 * "ja".
 */
package kacang.util;

public class ApplicationResourceBundle_ja extends ApplicationResourceBundle {

    public String getLocaleString() {
        return "ja";
    }
}
