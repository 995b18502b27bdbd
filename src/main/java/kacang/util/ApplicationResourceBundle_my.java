/*
 * Subclass of ApplicationResourceBundle whose getLocaleString override returns the fixed string
 * "my".
 */
package kacang.util;

public class ApplicationResourceBundle_my extends ApplicationResourceBundle {

    public String getLocaleString() {
        return "my";
    }
}
