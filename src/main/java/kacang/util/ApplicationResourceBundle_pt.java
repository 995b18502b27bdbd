/*
 * Subclass of ApplicationResourceBundle whose getLocaleString override returns the fixed string
 * "pt".
 */
package kacang.util;

public class ApplicationResourceBundle_pt extends ApplicationResourceBundle {

    public String getLocaleString() {
        return "pt";
    }
}
