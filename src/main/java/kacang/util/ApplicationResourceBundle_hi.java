/*
 * Subclass of ApplicationResourceBundle whose getLocaleString override returns the fixed string
 * "hi".
 */
package kacang.util;

public class ApplicationResourceBundle_hi extends ApplicationResourceBundle {

    public String getLocaleString() {
        return "hi";
    }
}
