package kacang.ui.menu;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;

import kacang.Application;
import kacang.ui.Event;
import kacang.ui.Widget;
import kacang.util.Log;

/**
 * The ApplicationMenuGenerator includes the application menu page of every applet and collects
 * the menu items each page sets as the "applicationMenu" request attribute.
 *
 * Each applet must implement its own application menu as follow:
 * - In web.xml declare your application menu page:
 *   <pre>
 *     &lt;servlet&gt;
 *        &lt;servlet-name&gt;applicationMenu&lt;/servlet-name&gt;
 *        &lt;servlet-class&gt;test.com.TestApplicationMenu&lt;/servlet-class&gt;
 *     &lt;/servlet&gt;
 *     &lt;servlet-mapping&gt;
 *        &lt;servlet-name&gt;applicationMenu&lt;/servlet-name&gt;
 *        &lt;url-pattern&gt;/applet/test/menu.jsp&lt;/url-pattern&gt;
 *     &lt;/servlet-mapping&gt;
 *   </pre>
 * - In the menu file(eg: /applet/test/menu.jsp), add:
 *   <pre>
 *     request.setAttribute("applicationMenu", new MenuItem("MyMenu", "/myMenu.jsp"));
 *   </pre>
 */
public class ApplicationMenuGenerator extends Widget {

    /**
     * The default template for ApplicationMenuGenerator.
     */
    final public static String DEFAULT_TEMPLATE = "applicationMenuGenerator";

    /**
     * Each applet menu page sets this attribute during the include, and it is read back right
     * after that page's dispatch.
     */
    final public static String REQUEST_ATTRIBUTE = "applicationMenu";

    /**
     * Replaced on every request, so items never carry over from an earlier request.
     */
    private Collection menuItems = new ArrayList();

    /**
     * The default constructor.
     */
    public ApplicationMenuGenerator() {
        super();
    }

    /**
     * Constructor with name.
     * @param name The name of this object.
     */
    public ApplicationMenuGenerator(String name) {
        super(name);
    }

    public String getDefaultTemplate() {
        return DEFAULT_TEMPLATE;
    }

    /**
     * Includes every registered applet menu page in the iteration order of the application menu
     * map, and collects what each page sets. A page that fails to dispatch is logged and skipped,
     * and the remaining pages still run.
     */
    public void onRequest(Event evt) {
        menuItems = new ArrayList();
        String requestUri = evt.getRequest().getRequestURI();
        if (requestUri.lastIndexOf("/") != -1) {
            Map map = Application.getInstance().getApplicationMenu();
            Iterator i = map.keySet().iterator();
            while (i.hasNext()) {
                Integer order = (Integer)i.next();
                String url = (String)map.get(order);
                // Null or empty URLs are skipped without dispatching.
                if (url != null && !"".equals(url)) {
                    try {
                        evt.getRequest().removeAttribute(REQUEST_ATTRIBUTE);
                        evt.getRequest().getRequestDispatcher(url).include(evt.getRequest(), evt.getResponse());
                        Object items = evt.getRequest().getAttribute(REQUEST_ATTRIBUTE);
                        // Accepts a single MenuItem or a Collection. Other values, and collection
                        // elements that are not MenuItems, are dropped.
                        if (items instanceof MenuItem) {
                            menuItems.add(items);
                        } else if (items instanceof Collection) {
                            for (Iterator it = ((Collection)items).iterator();it.hasNext();) {
                                Object o = it.next();
                                if (o instanceof MenuItem) {
                                    menuItems.add(o);
                                }
                            }
                        }
                    }
                    catch (ServletException e) {
                        Log.getLog(getClass()).error("Error while dispatching to " + url, e);
                    }
                    catch (IOException e) {
                        Log.getLog(getClass()).error("Error while dispatching to " + url, e);
                    }
                }
            }
        }
    }

    public Collection getMenuItems() {
        // Returns a copy, so callers cannot change the list collected for this request.
        return new ArrayList(menuItems);
    }
}
