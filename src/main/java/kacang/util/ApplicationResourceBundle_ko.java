/*
 * Subclass of ApplicationResourceBundle whose getLocaleString override returns the fixed string
 * "ko".
 */
package kacang.util;

public class ApplicationResourceBundle_ko extends ApplicationResourceBundle {

    public String getLocaleString() {
        return "ko";
    }
}
