/*
 * Subclass of ApplicationResourceBundle whose getLocaleString returns "en", the same string as the
 * en bundle.
 */
package kacang.util;

public class ApplicationResourceBundle_en_US extends ApplicationResourceBundle {

    public String getLocaleString() {
        return "en";
    }
}
