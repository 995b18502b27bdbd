/*
 * Base class for form inputs. A field registers with its nearest enclosing Form in setParent, so
 * the form's submit event reaches onSubmit. onSubmit stores the request parameter found under the
 * field's absolute name and runs the Validator children. A failed check marks the field and its
 * parent form invalid, and the form passes the flag up to all enclosing forms.
 */
package kacang.stdui;

import java.util.Iterator;

import kacang.runtime.ui.ValidationErrors;
import kacang.stdui.event.FormEventListener;
import kacang.stdui.validator.Validator;
import kacang.ui.Event;
import kacang.ui.Forward;
import kacang.ui.Widget;

public abstract class FormField extends Widget implements FormEventListener
{
    private boolean invalid;
    private Object value;

    public FormField()
    {
    }

    public FormField(String name)
    {
        super(name);
    }

	public FormField(String name, boolean invalid)
	{
		super(name);
		setInvalid(invalid);
	}

    public Forward onSubmit(Event evt)
    {
        //Store value
        setValue(evt.getRequest().getParameter(getAbsoluteName()));
        performValidation(evt);
        return null;
    }

    public void performValidation(Event evt)
    {
        ValidationErrors errors = validate(evt);
        if (!errors.isEmpty()) {
            setInvalid(true);
            // The search starts from this field, which is not a Form, so it begins in effect with
            // its parent.
            Form form = findParentForm(this);
            if (form != null) {
                form.setInvalid(true);
            }
        }else{
        	// A passing check clears the field's flag but leaves the form's flag alone;
        	// Form.resetForm clears that before each cycle.
        	setInvalid(false);
        }
    }

    public Forward onValidate(Event evt)
    {
        return null;
    }

    public Forward onValidationFailed(Event evt)
    {
        return null;
    }

    public ValidationErrors validate(Event evt)
    {
        ValidationErrors errors = new ValidationErrors();
        // Only direct children that implement Validator are checked; each gets its own invalid
        // flag, and a failing one adds its text as an error message.
        for(Iterator i = this.getChildren().iterator(); i.hasNext();){
            Widget comp = (Widget)i.next();
            if(comp instanceof Validator){
                Validator validator = (Validator)comp;
                boolean result = validator.validate(this);
                validator.setInvalid(!result);
                if(!result)
                {
                    errors.add(validator.getText());
                }
            }
        }
        return errors;
    }

    public void setParent(Widget parent)
    {
	    //Unregister with the original parent form
		Widget p = getParent();
		if(p!=null){
		    Form form = findParentForm(p);
            if(form!=null)
                form.removeFormEventListener(this);
		}
        super.setParent(parent);

	    //Register with the new parent form
        if(parent!=null)
        {
            Form form = findParentForm(parent);
            if(form!=null)
                form.addFormEventListener(this);
        }
    }
    
    public Form getParentForm() {
        return findParentForm(this);
    }
    
    public Form getRootForm() {
        Form rootForm = getParentForm();

        //walk up to the outermost form
        if (rootForm == null) {
            return null;
        }
        // Climbs one enclosing form at a time; for a field in form B inside A, the steps give B,
        // then A, then null, and the result is A.
        Form tmpForm = findParentForm(rootForm.getParentForm());
        while (tmpForm != null && tmpForm != rootForm) {
            rootForm = tmpForm;
            tmpForm = findParentForm(tmpForm.getParentForm());
        }

        return rootForm;
    }


    protected Form findParentForm(Widget widget)
    {
        if(widget==null)
    	{
            return null;
        }
        if(widget instanceof Form)
    	{
            return (Form)widget;
        }
       	else
        {
            return findParentForm(widget.getParent());
        }
    }

    public Object getValue()
    {
        return value;
    }

    public void setValue(Object value)
    {
        this.value = value;
    }

    public boolean isInvalid() {
        return invalid;
    }

    public void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }
}
