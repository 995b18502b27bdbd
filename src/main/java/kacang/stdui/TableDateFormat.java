/*
 * Formats a table cell: a Date goes through a formatter built from the pattern, any other value is
 * shown as its toString, and null as "".
 */
package kacang.stdui;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats the dates of a column with a SimpleDateFormat pattern.
 */
public class TableDateFormat implements TableFormat, Serializable {
    private String pattern;

    public TableDateFormat(String pattern) {
        this.pattern = pattern;
    }

    public String format(Object value) {
        if (!(value instanceof Date)) {
            return value != null ? value.toString() : "";
        }
        // The pattern is applied only here, so an invalid pattern fails on the first Date
        // formatted and not in the constructor.
        return new SimpleDateFormat(pattern).format((Date) value);
    }
}
