/*
 * Shows one child panel at a time. The absolute name of the chosen panel is kept in selectedName.
 * getPanels marks that panel visible and every other child panel hidden. actionPerformed changes
 * the choice from the "sc" request parameter, but only to the name of an existing child panel.
 * When nothing has been chosen yet, the first child that is a Panel is chosen lazily.
 */
package kacang.stdui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kacang.ui.Event;
import kacang.ui.Forward;
import kacang.ui.Widget;

public class TabbedPanel extends Panel {

    /**
     * Request parameter that carries the absolute name of the panel to show.
     */
    public static final String PARAMETER_KEY_SELECTED_CHILD = "sc";

    private String selectedName;

    public TabbedPanel() {
    }

    public TabbedPanel(String name) {
        super(name);
    }

    public String getSelectedName() {
        // Lazy default: the first child that is a Panel. If there is none, the field stays null
        // and every later call scans the children again.
        if (selectedName == null) {
            for (Iterator i=getChildren().iterator(); i.hasNext();) {
                Widget c = (Widget)i.next();
                if (c instanceof Panel) {
                    selectedName = c.getAbsoluteName();
                    break;
                }
            }
        }
        return selectedName;
    }

    public void setSelectedName(String selected) {
        selectedName = selected;
    }

    public String getDefaultTemplate() {
        return "tabbedpanel";
    }

    /**
     * Works on a copy, so removing non-panel entries leaves the real children alone. As a side
     * effect it sets each panel's hidden flag, so calling it is what applies the current choice.
     */
    public List getPanels() {
        List panels = new ArrayList(getChildren());
        for (Iterator i=panels.iterator(); i.hasNext();) {
            Widget c = (Widget)i.next();
            if (c instanceof Panel) {
                Panel p = (Panel)c;
                if (p.getAbsoluteName().equals(getSelectedName())) {
                    p.setHidden(false);
                }
                else {
                    p.setHidden(true);
                }
            }
            else {
                i.remove();
            }
        }
        return panels;
    }

    public Forward actionPerformed(Event evt) {
        String selected = evt.getRequest().getParameter(PARAMETER_KEY_SELECTED_CHILD);
        if (selected != null) {
            // A name that matches no child panel is ignored and the choice stays as it was.
            // Because this goes through getPanels, the hidden flags are updated for the old
            // choice, not the new one.
            for (Iterator i=getPanels().iterator(); i.hasNext();) {
                Panel p = (Panel)i.next();
                if (p.getAbsoluteName().equals(selected)) {
                    setSelectedName(selected);
                    break;
                }
            }
        }
        return super.actionPerformed(evt);
    }
}
