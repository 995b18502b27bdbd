/*
 * Runs a stored BeanShell script for each request event, with the same bindings (application, wm,
 * event) and default imports as ScriptActionEventListener, but discards whatever the script
 * returns.
 */
package kacang.stdui.event;

import bsh.EvalError;
import bsh.Interpreter;

import java.io.Serializable;

import kacang.Application;
import kacang.ui.Event;
import kacang.ui.RequestEventListener;
import kacang.ui.WidgetManager;

/**
 * An request event listener whose piece of script will be evaluated
 * by Beanshell library
 */
public class ScriptRequestEventListener implements RequestEventListener, Serializable {

    private String script = "";

    private WidgetManager widgetManager;

    
    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public WidgetManager getWidgetManager() {
        return widgetManager;
    }
    
    public void setWidgetManager(WidgetManager widgetManager) {
        this.widgetManager = widgetManager;
    }

    public void onRequest(Event evt) {
        Interpreter i = new Interpreter();
        try {
            i.setClassLoader(getClass().getClassLoader());
            i.set("application", Application.getInstance());
            i.set("wm", widgetManager);
            i.set("event", evt);

            // Import the default classes
            for (int impCount = 0; impCount < ScriptActionEventListener.KACANG_IMPORTS.length; impCount++) {
                // Reuses the import list owned by ScriptActionEventListener, so a change there
                // changes both listeners.
                i.eval("import " + ScriptActionEventListener.KACANG_IMPORTS[impCount] + ";");
            }

            // The script runs only for its side effects, such as updating widgets through wm; its
            // value is ignored.
            i.eval(script);
            return;
        }
        catch (EvalError ex) {
            // Script failures propagate to the caller as an unchecked exception carrying only the
            // message.
            throw new RuntimeException(ex.getMessage());
        }
    }
}
