/*
 * Evaluates a stored BeanShell script whenever an action event arrives, binding the application,
 * the widget manager as wm and the event as script variables. The script's last value becomes the
 * Forward to follow when it is one.
 */
package kacang.stdui.event;

import bsh.EvalError;
import bsh.Interpreter;

import java.io.Serializable;

import kacang.Application;
import kacang.ui.Event;
import kacang.ui.EventListener;
import kacang.ui.Forward;
import kacang.ui.WidgetManager;

/**
 * An action event listener whose piece of script will be evaluated to get the forward
 * by Beanshell library
 */
public class ScriptActionEventListener implements EventListener, Serializable {

    /**
     * Packages and classes imported into every interpreter before the script runs, so scripts can
     * name these types unqualified; ScriptRequestEventListener reads this same array.
     */
    public static final String[] KACANG_IMPORTS = { "kacang.ui.*", "kacang.stdui.*", "kacang.event.*", "kacang.Application"};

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
       
       public Forward actionPerformed(Event evt) {
        Forward forward = null;

        Interpreter i = new Interpreter();
        try {
            // Class names in the script resolve through the loader that loaded this listener.
            i.setClassLoader(getClass().getClassLoader());
            i.set("application", Application.getInstance());
            i.set("wm", widgetManager);
            i.set("event", evt);

            // Import the default classes
            for (int impCount = 0; impCount < KACANG_IMPORTS.length; impCount++) {
                i.eval("import " + KACANG_IMPORTS[impCount] + ";");
            }

            // eval returns the script's last evaluated value; any value that is not a Forward
            // leaves forward null, so the caller receives no navigation target.
            Object ret = i.eval(script);
            if (ret instanceof Forward) {
                forward = (Forward)ret;
            }
        }
        catch (EvalError ex) {
            // Only the error message is kept; the EvalError is not attached as the cause.
            throw new RuntimeException(ex.getMessage());
        }

        return forward;
    }
}
