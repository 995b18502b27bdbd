/*
 * Subclass of ApplicationResourceBundle whose getLocaleString override returns the fixed string
 * "fr".
 */
package kacang.util;

public class ApplicationResourceBundle_fr extends ApplicationResourceBundle {

    public String getLocaleString() {
        return "fr";
    }
}
