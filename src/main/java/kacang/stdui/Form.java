/*
 * Form container that drives the submit cycle for its fields and nested forms. Fields and child
 * forms register as FormEventListeners with their nearest enclosing form in setParent, so an event
 * fired on a form reaches every field below it through these chains. actionPerformed finds the
 * clicked button and lets that button's form run onSubmit, then onValidate or onValidationFailed
 * depending on the invalid flag, then the action listeners. The first non-null Forward wins. The
 * invalid flag spreads upward when it is set, and resetForm clears it downward before each cycle.
 */
package kacang.stdui;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import kacang.stdui.event.FormEventListener;
import kacang.ui.Event;
import kacang.ui.Forward;
import kacang.ui.Widget;
import kacang.ui.WidgetManager;

public class Form extends Panel implements FormEventListener {
    public static final String CANCEL_FORM_ACTION = "cancel_form_action";

    private String method = "GET"; //default value as per HTML specs.
    private String enctype;
    private String target;
    /**
     * True while an enclosing form exists; set in setParent.
     */
    private boolean contained;
    private boolean invalid;
    private List formEventListenerList;
    /**
     * Cached nearest and outermost enclosing forms, recomputed each time setParent runs.
     */
    private Form parentForm;
    private Form rootForm;

    public Form() {
        super();
        formEventListenerList = new ArrayList();
    }

    public Form(String name) {
        super(name);
        formEventListenerList = new ArrayList();
    }

    public Form(String name, String target) {
        this(name, null, null, target);
    }

    public Form(String name, boolean invalid) {
        this(name);
        setInvalid(invalid);
    }

    public Form(String name, String target, boolean invalid) {
        this(name, null, null, target);
        setInvalid(invalid);
    }

    /**
     * A null or blank method, enctype or target argument leaves that field unchanged, so method
     * stays GET.
     */
    public Form(String name, String method, String enctype, String target) {
        this(name);
        if (method != null && !method.trim().equals("")) {
            setMethod(method);
        }
        if (enctype != null && !enctype.trim().equals("")) {
            setEnctype(enctype);
        }
        if (target != null && !target.trim().equals("")) {
            setTarget(target);
        }
    }

    public Form(String name, String method, String enctype, String target, boolean invalid) {
        this(name, method, enctype, target);
        setInvalid(invalid);
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String newValue) {
        method = newValue;
    }

    public String getEnctype() {
        return enctype;
    }

    public void setEnctype(String newValue) {
        enctype = newValue;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String newValue) {
        target = newValue;
    }

    public void addFormEventListener(FormEventListener listener) {
        formEventListenerList.add(listener);
    }

    public void removeFormEventListener(FormEventListener listener) {
        formEventListenerList.remove(listener);
    }

    public List getFormEventListenerList() {
        return formEventListenerList;
    }

    //3 phases - submission, validate, validationFail.
    public Forward actionPerformed(Event evt) {
        WidgetManager wm = evt.getWidgetManager();
        String buttonClicked = findButtonClicked(evt);

        Widget button = wm.getWidget(buttonClicked);
        // A button inside an inner form makes that inner form run the cycle; otherwise this form
        // runs it.
        Form parentForm = this;
        if (button != null) {
            Form tmp = ((Button) button).getParentForm();
            if (tmp != null) {
                parentForm = tmp;
            }
        }

        // Clears invalid flags left from a previous request on the handling form and on every form
        // below it, before the fields validate again.
        resetForm(parentForm);
        evt.setWidget(parentForm);

        // A button named cancel_form_action ends the cycle before any field reads its value.
        if (button != null && button.getName().equals(CANCEL_FORM_ACTION)) {
            return new Forward(CANCEL_FORM_ACTION);
        }

        // Submit listeners store their posted values and validate, which marks this form invalid
        // when a field fails.
        Forward forward = parentForm.onSubmit(evt);

        //validation is skipped when a submit listener cancels the action
        if (forward == null || !CANCEL_FORM_ACTION.equals(forward.getName())) {
            Forward tmpForward;
            if (!parentForm.isInvalid()) {
                tmpForward = parentForm.onValidate(evt);
            } else {
                tmpForward = parentForm.onValidationFailed(evt);
            }

            // The submit forward takes precedence; the validation forward is used only when submit
            // returned null.
            if (forward == null) {
                forward = tmpForward;
            }
        }

        // Action listeners also run after a cancel forward from submit, but their forward is used
        // only when no earlier phase gave one.
        Forward res = parentForm.fireActionEvent(evt);
        if (forward == null) {
            forward = res;
        }
        return forward;
    }

    /**
     * Recurses over the whole widget tree below widget and clears the flag on every Form it meets;
     * fields keep their own flags until they validate again.
     */
    protected void resetForm(Widget widget) {
        if (widget instanceof Form) {
            Form form = (Form) widget;
            form.setInvalid(false);
        }
        for (Iterator i = widget.getChildren().iterator(); i.hasNext();) {
            Widget c = (Widget) i.next();
            resetForm(c);
        }
    }

    public String findButtonClicked(Event evt) {
        Enumeration paramEnum = evt.getRequest().getParameterNames();
        //Loop through request params to find the name of submit button clicked
        //Button will be submitted with request param "button*" + buttonName
        while (paramEnum.hasMoreElements()) {
            String paramName = (String) paramEnum.nextElement();
            // A parameter "button*save" yields "save"; only the first such parameter in the
            // request's enumeration order is used.
            if (paramName.startsWith("button*")) {
                String buttonName = paramName.substring("button*".length());
                return buttonName;
            }
        }
        //cannot find clicked button
        return null;
    }

    public Forward onSubmit(Event evt) {
        return fireFormSubmitEvent(evt);
    }

    public Forward onValidate(Event evt) {
        return fireFormValidateEvent(evt);
    }

    public Forward onValidationFailed(Event evt) {
        return fireFormValidationFailedEvent(evt);
    }

    protected Forward fireFormSubmitEvent(Event event) {
        Forward forward = null;
        // Loops over a copy, so a listener may add or remove listeners without breaking the
        // iteration; every listener is called, and the first non-null forward is returned.
        for (Iterator i = new ArrayList(formEventListenerList).iterator(); i.hasNext();) {
            FormEventListener fel = (FormEventListener) i.next();
            Forward f = fel.onSubmit(event);
            if (forward == null) {
                forward = f;
            }
        }
        return forward;
    }

    protected Forward fireFormValidateEvent(Event event) {
        Forward forward = null;
        for (Iterator i = new ArrayList(formEventListenerList).iterator(); i.hasNext();) {
            FormEventListener fel = (FormEventListener) i.next();
            Forward f = fel.onValidate(event);
            if (forward == null) {
                forward = f;
            }
        }
        return forward;
    }

    protected Forward fireFormValidationFailedEvent(Event event) {
        Forward forward = null;
        for (Iterator i = new ArrayList(formEventListenerList).iterator(); i.hasNext();) {
            FormEventListener fel = (FormEventListener) i.next();
            Forward f = fel.onValidationFailed(event);
            if (forward == null) {
                forward = f;
            }
        }
        return forward;
    }

    public void setParent(Widget parent) {
        //deregister from current parent form object.
        Form p = getParentForm();
        if (p != null) {
            p.removeFormEventListener(this);
        }

        super.setParent(parent);

        // Both lookups run after the new parent is set, so they reflect the new position in the
        // tree.
        rootForm = findRootForm();
        parentForm = findParentForm(getParent());

        //register with the new parent form
        Form form = getParentForm();
        if (form != null) {
            contained = true;
            form.addFormEventListener(this);
        } else {
            contained = false;
        }
    }

    public Form getParentForm() {
        // Caches the lookup; a null result is looked up again on later calls.
        if (parentForm == null) {
            parentForm = findParentForm(getParent());
        }
        return parentForm;
    }

    public Form getRootForm() {
        if (rootForm == null) {
            rootForm = findRootForm();
        }
        return rootForm;
    }

    /**
     * Starts at widget itself, so a Form passed in is returned as it is.
     */
    protected Form findParentForm(Widget widget) {
        if (widget == null) {
            return null;
        }
        if (widget instanceof Form) {
            return (Form) widget;
        } else {
            return findParentForm(widget.getParent());
        }
    }

    protected Form findRootForm() {
        Form rForm = this;
        Form tmpForm = findParentForm(getParent());
        // Walks outward one form at a time; for a form C inside B inside A, the loop ends with A.
        // The tmpForm != rForm check stops the loop if a form turns up as its own ancestor.
        while (tmpForm != null && tmpForm != rForm) {
            rForm = tmpForm;
            tmpForm = findParentForm(tmpForm.getParent());
        }
        return rForm;
    }

    public boolean isContained() {
        return contained;
    }

    public boolean isInvalid() {
        return invalid;
    }

    public void setInvalid(boolean invalid) {
        this.invalid = invalid;
        // Only true is passed upward, to every enclosing form; false changes this form alone.
        if (invalid) {
            Form parentForm = findParentForm(getParent());
            if (parentForm != null) {
                parentForm.setInvalid(true);
            }
        }
    }

    public String getDefaultTemplate() {
        return "form";
    }

    public String toString() {
        return super.toString();
    }
}
