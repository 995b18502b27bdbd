package kacang.stdui;

/**
 * Formats the values of a table column for display.
 */
public interface TableFormat {

    public String format(Object value);
}
