package kacang.stdui;

import java.io.Serializable;

/**
 * Shows one text for a true value (Boolean.TRUE, "true" or "1") and another for the rest.
 */
public class TableBooleanFormat implements TableFormat, Serializable {
    private String trueText;
    private String falseText;

    public TableBooleanFormat(String trueText, String falseText) {
        this.trueText = trueText;
        this.falseText = falseText;
    }

    public String format(Object value) {
        String text = value != null ? value.toString() : "";
        return ("true".equalsIgnoreCase(text) || "1".equals(text)) ? trueText : falseText;
    }
}
