/*
 * Subclass of ApplicationResourceBundle whose getLocaleString returns "zh_CN", language and
 * country joined by an underscore.
 */
package kacang.util;

public class ApplicationResourceBundle_zh_CN extends ApplicationResourceBundle {

    public String getLocaleString() {
        return "zh_CN";
    }
}
