package kacang.ui;

import java.io.Serializable;

import kacang.runtime.ui.Displayable;

/**
 * A widget placed by the lightWeightWidget tag: it lives in a page, request,
 * session or application attribute rather than in the WidgetManager, and runs
 * init, onRequest and then onValidate or onValidationFailed each time the tag runs.
 */
public abstract class LightWeightWidget implements Displayable, Serializable {
    private String name;
    private String template;
    private boolean hidden;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void init(Event evt) {
    }

    public void onRequest(Event evt) {
    }

    public boolean isValid(Event evt) {
        return true;
    }

    public void onValidate(Event evt) {
    }

    public void onValidationFailed(Event evt) {
    }

    public String getTemplate() {
        return template != null ? template : getDefaultTemplate();
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
