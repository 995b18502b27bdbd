package kacang.ui.menu;

import java.io.IOException;

import javax.servlet.ServletException;

import kacang.ui.Event;
import kacang.ui.Widget;
import kacang.util.Log;

/**
 * The MenuGenerator finds if the menu file exists and sets the flag which determines if the menu
 * is to be rendered or not.
 */
public class MenuGenerator extends Widget {

    /**
     * The menu file name.
     */
    final public static String MENU_FILE = "menu.jsp";

    final public static String REQUEST_ATTRIBUTE = "moduleMenu";

    /**
     * The default template for MenuGenerator.
     */
    final public static String DEFAULT_TEMPLATE = "menuGenerator";

    private boolean render;

    /**
     * The default constructor.
     */
    public MenuGenerator() {
        super();
    }

    /**
     * Constructor with name.
     * @param name The name of this object.
     */
    public MenuGenerator(String name) {
        super(name);
    }

    /**
     * Includes menu.jsp from the directory of the requested URI. For example,
     * "/applet/test/page.jsp" includes "/applet/test/menu.jsp".
     */
    public void onRequest(Event evt) {
        // Reset on every request, because a failed include on an earlier request left it false.
        render = true;
        String requestUri = evt.getRequest().getRequestURI();
        if (requestUri.lastIndexOf("/") != -1) {
            // Keeps the trailing slash so MENU_FILE can be appended directly.
            requestUri = requestUri.substring(0, requestUri.lastIndexOf("/")+1);
            try {
                evt.getRequest().getRequestDispatcher(requestUri + MENU_FILE).include(evt.getRequest(), evt.getResponse());
            }
            catch (ServletException e) {
                // A failed include hides the menu instead of failing the page.
                render = false;
                Log.getLog(getClass()).error("Error while dispatching to " + requestUri + MENU_FILE, e);
            }
            catch (IOException e) {
                render = false;
                Log.getLog(getClass()).error("Error while dispatching to " + requestUri + MENU_FILE, e);
            }
        }
    }

    public String getDefaultTemplate() {
        return DEFAULT_TEMPLATE;
    }

    public boolean isRender() {
        return render;
    }

    public void setRender(boolean render) {
        this.render = render;
    }
}
