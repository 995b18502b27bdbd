package kacang.peanut.ui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import kacang.peanut.model.Peanut;
import kacang.peanut.model.PeanutInspector;
import kacang.peanut.model.PeanutProperty;
import kacang.stdui.Form;
import kacang.stdui.FormField;
import kacang.stdui.Label;
import kacang.ui.Event;
import kacang.ui.Forward;
import kacang.util.Log;

/**
 * Abstract class for form widgets.
 *
 * <pre>
 *
 * Description:
 * This PeanutForm will build a Form for a given Peanut object class.
 *
 * Examples:
 *
 * 1. Initialising an instance:
 * <code>
 * myForm = new PeanutFormCreate("myForm", "com.example.model.MyPeanut");
 * </code>
 *
 * <i>Update with the correct Peanut object</i>
 *
 * </pre>
 *
 */
public abstract class PeanutForm extends Form {
    public final static String FORWARD_SUCCESS = "success";
    public final static String FORWARD_FAILED = "failure";

    public final static String FORM_INVALID = "invalid";

    private String type;

    private Peanut peanut;

    public PeanutForm() {
    }

    public PeanutForm(String name) {
        super(name);
    }

    public PeanutForm(String name, String type) {
        super(name);
        this.type = type;
    }

    public void init() {
        initForm();
    }

    public void initForm() {
        // The fields of an earlier call go first, with their form listeners. A form with no
        // peanut class name gets no method, columns or fields, though subclasses still append
        // their buttons after this returns.
        removeChildren();
        if (type == null || "".equals(type)) {
            return;
        }

        setMethod("POST");
        setColumns(2);

        try {
            // The peanut is replaced on every call, so the fields always come from a new instance.
            peanut = PeanutInspector.newInstance(type);

            final PeanutInspector inspector = peanut.getInspector();
            final Map properties = inspector.inspect(peanut);

            synchronized (this) {
                // This walks a copy of the key set, in the order the inspector's map yields its
                // keys.
                final Iterator i = new ArrayList(properties.keySet()).iterator();
                while (i.hasNext()) {
                    final String name = (String) i.next();
                    final PeanutProperty property = (PeanutProperty) properties.get(name);
                    
                    // widget types 0 and 10 get no form field
                    if(property.getWidgetType() != 0 && property.getWidgetType() != 10)
                    {
                        addWidget(property,inspector);
                    }
                }
            }

        } catch (Exception e) {
            // Any failure is only logged, and the form keeps whatever fields were added before it.
            Log.getLog(getClass()).error(e.toString(), e);
        }
    }

    protected void addWidget(PeanutProperty property,PeanutInspector inspector)
    {
            // Each label goes in just before its field, so with two columns every row holds one
            // label and one field.
            final Label label = new Label("label_" + property.getName(), property.getLabel());
            addChild(label);

            final FormField field = inspector.getWidget(property);
            addChild(field);
    }

    public Forward onValidate(Event evt) {
        return super.onValidate(evt);
    }

    public Forward onValidationFailed(Event evt) {
        return super.onValidationFailed(evt);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Peanut getPeanut() {
        return peanut;
    }

    public void setPeanut(Peanut peanut) {
        this.peanut = peanut;
    }
}
