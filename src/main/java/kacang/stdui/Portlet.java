/*
 * A panel that a request parameter named et can minimise, maximise or close. Minimise and close
 * hide every visible child and record its absolute name. Maximise shows only the recorded children
 * and clears the record, so children that were hidden beforehand stay hidden.
 */
package kacang.stdui;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kacang.ui.Event;
import kacang.ui.Forward;
import kacang.ui.Widget;

public class Portlet extends Panel {
    public static final String PARAMETER_KEY_MINIMIZE = "min";
    public static final String PARAMETER_KEY_MAXIMIZE = "max";
    public static final String PARAMETER_KEY_CLOSE = "close";

    private boolean minimized;
    /**
     * Stored and returned only; the handlers here do not check it.
     */
    private boolean permanent;
    /**
     * Absolute names of the children that onMinimize or onClose hid, kept until onMaximize.
     */
    private Set nonHiddenSet = new HashSet();

    public Portlet() {
    }

    public Portlet(String name) {
        super(name);
    }

    public String getDefaultTemplate() {
        return "portlet";
    }

    public boolean isMinimized() {
        return minimized;
    }

    public void setMinimized(boolean minimized) {
        this.minimized = minimized;
    }

    public boolean isPermanent() {
        return permanent;
    }

    public void setPermanent(boolean permanent) {
        this.permanent = permanent;
    }

    /**
     * The inherited handler always runs after the portlet's own. Its forward is returned whenever
     * the matched handler gave null, which all three do.
     */
    public Forward actionPerformed(Event evt) {
        Forward forward;
        String eventType = evt.getRequest().getParameter("et");
        if (PARAMETER_KEY_MINIMIZE.equals(eventType)) {
            forward = onMinimize(evt);
        }
        else if (PARAMETER_KEY_MAXIMIZE.equals(eventType)) {
            forward = onMaximize(evt);
        }
        else if (PARAMETER_KEY_CLOSE.equals(eventType)) {
            forward = onClose(evt);
        }
        else {
            forward = null;
        }
        Forward res = super.actionPerformed(evt);
        if (forward == null) {
            forward = res;
        }
        return forward;
    }

    /**
     * Example: minimising twice records the children on the first call only, since by the second
     * call they are all hidden. One maximise still restores them.
     */
    public Forward onMinimize(Event evt) {
        this.setMinimized(true);
        for (Iterator i = getChildren().iterator(); i.hasNext(); ) {
            Widget c = (Widget) i.next();
            if (!c.isHidden()) {
                nonHiddenSet.add(c.getAbsoluteName());
                c.setHidden(true);
            }
        }
        return null;
    }

    public Forward onMaximize(Event evt) {
        this.setMinimized(false);
        for (Iterator i = getChildren().iterator(); i.hasNext(); ) {
            Widget c = (Widget) i.next();
            if (nonHiddenSet.contains(c.getAbsoluteName())) {
                c.setHidden(false);
            }
        }
        nonHiddenSet = new HashSet();
        return null;
    }

    /**
     * Hides the portlet itself but leaves the minimized flag unchanged. A later onMaximize shows
     * the recorded children but does not unhide the portlet.
     */
    public Forward onClose(Event evt) {
        this.setHidden(true);
        for (Iterator i = getChildren().iterator(); i.hasNext(); ) {
            Widget c = (Widget) i.next();
            if (!c.isHidden()) {
                nonHiddenSet.add(c.getAbsoluteName());
                c.setHidden(true);
            }
        }
        return null;
    }

}
