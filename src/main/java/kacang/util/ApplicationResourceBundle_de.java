/*
 * Subclass of ApplicationResourceBundle whose getLocaleString override returns the fixed string
 * "de".
 */
package kacang.util;

public class ApplicationResourceBundle_de extends ApplicationResourceBundle {

    public String getLocaleString() {
        return "de";
    }
}
