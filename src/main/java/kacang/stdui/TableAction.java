package kacang.stdui;

import java.io.Serializable;

/**
 * An action on the selected rows of a table, shown as a button; with a confirmation
 * text the browser asks before it posts.
 */
public class TableAction implements Serializable {
    private String action;
    private String label;
    private String confirmation;

    public TableAction(String action, String label) {
        this.action = action;
        this.label = label;
    }

    public TableAction(String action, String label, String confirmation) {
        this(action, label);
        this.confirmation = confirmation;
    }

    public String getAction() {
        return action;
    }

    public String getLabel() {
        return label;
    }

    public String getConfirmation() {
        return confirmation;
    }
}
