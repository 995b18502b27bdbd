/*
 * Formats a table cell value as a localized message looked up under prefix + value, with the
 * value's own text as the fallback. For example, prefix "status." and value 1 look up "status.1"
 * and fall back to "1". Messages come from the given module when it could be found, otherwise from
 * the application. A null value gives "".
 */
package kacang.stdui;

import kacang.Application;
import kacang.model.DefaultModule;

public class TableResourceFormat implements TableFormat {

    private String prefix = "";
    private DefaultModule module;

    public TableResourceFormat(String prefix, Class moduleClass) {
        this.prefix = prefix;
        if (moduleClass != null) {
            try {
                module = (DefaultModule)Application.getInstance().getModule(moduleClass);
            }
            catch (Exception e) {
            }
        }
    }

    public String format(Object value) {
        if (value == null) {
            return "";
        }
        if (module != null) {
            return module.getMessage(prefix + value, value.toString());
        }
        return Application.getInstance().getMessage(prefix + value, value.toString());
    }
}
