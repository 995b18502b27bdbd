/*
 * Validates a form field by evaluating a BeanShell script that must yield a Boolean. The script
 * sees the application, the widget manager as wm, and the field itself bound under the field's own
 * name.
 */
package kacang.stdui.validator;

import bsh.EvalError;
import bsh.Interpreter;

import kacang.Application;
import kacang.stdui.FormField;
import kacang.ui.WidgetManager;

public class ValidatorScript extends Validator {
    private String script = "";
    private WidgetManager widgetManager;
    
    // ---------------------------------------------------------------------
    // Attribute Setters
    // ---------------------------------------------------------------------

    public void setScript(String script) {
        this.script = script;
    }

    public void setWidgetManager(WidgetManager widgetManager) {
        this.widgetManager = widgetManager;
    }

    // ---------------------------------------------------------------------
    // Public Methods
    // ---------------------------------------------------------------------

    public boolean validate(FormField formField) {
        boolean valid = false;

        Interpreter i = new Interpreter();
        try {
            i.setClassLoader(getClass().getClassLoader());
            i.set("application", Application.getInstance());
            i.set("wm", widgetManager);
            // A script for a field named email refers to it as email; a field named application or
            // wm replaces that earlier binding.
            i.set(formField.getName(), formField);
            
            // A non-Boolean result throws ClassCastException, and a null result throws
            // NullPointerException at booleanValue; only EvalError is caught below.
            Boolean result = (Boolean)i.eval(script);
            valid = result.booleanValue();
        }
        catch (EvalError ex) {
           // Script errors become an unchecked exception rather than a false result, so they are
           // not reported as ordinary validation failures.
           throw new RuntimeException(ex.getMessage());
        }

        return valid;
    }
}
