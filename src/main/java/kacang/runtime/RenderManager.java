package kacang.runtime;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import kacang.Application;
import kacang.runtime.ui.Displayable;
import kacang.ui.WidgetManager;
import kacang.util.Log;

import org.apache.commons.collections.SequencedHashMap;

/**
 * Manager that renders instances of kacang.runtime.ui.Displayable in a request.
 * Templates are a set of 3 JSPs (header, body, footer) each located under the template
 * directory (/WEB-INF/templates/).
 * To render a widget, the RenderManager.renderHeader(), RenderManager.renderBody(),
 * and RenderManager.renderFooter() calls will be made.
 * RenderManager.renderHeader() will look for the JSP "/WEB-INF/templates/[TEMPLATENAME]/[TEMPLATE_NAME]_header.jsp".
 * RenderManager.renderBody() will look for the JSP "/WEB-INF/templates/[TEMPLATENAME]/[TEMPLATE_NAME].jsp".
 * RenderManager.renderFooter() will look for the JSP "/WEB-INF/templates/[TEMPLATENAME]/[TEMPLATE_NAME]_footer.jsp".
 * If a JSP cannot be found in the template, the one in the default template is used;
 * if that does not exist either, nothing is rendered for it.
 */
public class RenderManager {
    // keys accessible in JSP
    public final static String REQUEST_KEY_WIDGET_MANAGER = "wm";
    /**
     * Same strings as HttpController's keys, so attributes set there are reused here rather than
     * overwritten.
     */
    public final static String REQUEST_KEY_WIDGET_MAP = "widgets";
    public final static String REQUEST_KEY_WIDGET = "widget";

    public final static String TEMPLATE_ROOT = "/WEB-INF/templates";
    public final static String TEMPLATE_EXTENSION = ".jsp";
    public final static String TEMPLATE_ERROR = "";

    public final static String SUFFIX_HEADER = "_header";
    public final static String SUFFIX_BODY = "";
    public final static String SUFFIX_FOOTER = "_footer";
    
    public final static String CONTEXT_KEY_TEMPLATE_MAP = "RenderManager.templateMap";
    /**
     * The chosen template name is cached per request, so determineTemplate runs at most once per
     * request.
     */
    public final static String REQUEST_KEY_WIDGET_TEMPLATE = "RenderManager.widgetTemplate";
    
    private static RenderManager rm;

    public static RenderManager getInstance() {
        if (rm == null) {
            rm = new RenderManager();
        }
        return rm;
    }
    
    public void renderHeader(PageContext pageContext, WidgetManager widgetManager, Displayable widget, String custom) throws ServletException, IOException {
        // A non-null custom URL bypasses template resolution entirely; the same holds for
        // renderBody and renderFooter.
        String url = (custom != null ? custom : generateUrl(pageContext, widgetManager, widget, SUFFIX_HEADER));
        include(pageContext, widgetManager, widget, url);
    }

    public void renderBody(PageContext pageContext, WidgetManager widgetManager, Displayable widget, String custom) throws ServletException, IOException {
        String url = (custom != null ? custom : generateUrl(pageContext, widgetManager, widget, SUFFIX_BODY));
        include(pageContext, widgetManager, widget, url);
    }

    public void renderFooter(PageContext pageContext, WidgetManager widgetManager, Displayable widget, String custom) throws ServletException, IOException {
        String url = (custom != null ? custom : generateUrl(pageContext, widgetManager, widget, SUFFIX_FOOTER));
        include(pageContext, widgetManager, widget, url);
    }

    public String generateUrl(PageContext pageContext, WidgetManager widgetManager, Displayable widget, String suffix) {
        try {

            String template = (String)pageContext.getRequest().getAttribute(REQUEST_KEY_WIDGET_TEMPLATE);

            if (template == null) {
                template = determineTemplate(pageContext, widgetManager);
                pageContext.getRequest().setAttribute(REQUEST_KEY_WIDGET_TEMPLATE, template);
            }

            // The "default" template is returned without a file check; include() later skips the
            // file if it is absent.
            if ("default".equals(template)) {
                // use default template if the path singles it out
                String url = TEMPLATE_ROOT + "/default/" + widget.getTemplate() + suffix + TEMPLATE_EXTENSION;
                return url;
            }
            else {
                // use specified template, if file exists
                String url = TEMPLATE_ROOT + "/" + template + "/" + widget.getTemplate() + suffix + TEMPLATE_EXTENSION;
                File file = new File(pageContext.getServletContext().getRealPath(url));
                if (!file.exists() || !file.isFile()) {
                    url = TEMPLATE_ROOT + "/default/" + widget.getTemplate() + suffix + TEMPLATE_EXTENSION;
                }
                return url;
            }
        }
        catch (Exception e) {
            // Any failure, including a getRealPath that cannot map the URL, yields TEMPLATE_ERROR.
            return TEMPLATE_ERROR;
        }
    }

    /**
     * Generates the URL for a template path, using the current template.
     */
    public String generateUrl(PageContext pageContext, WidgetManager widgetManager, String path) {
        try {
            
            String template = (String)pageContext.getRequest().getAttribute(REQUEST_KEY_WIDGET_TEMPLATE);

            if (template == null) {
                template = determineTemplate(pageContext, widgetManager);
                pageContext.getRequest().setAttribute(REQUEST_KEY_WIDGET_TEMPLATE, template);
            }

            if (path == null || path.trim().length() == 0) {
                Log.getLog(getClass()).warn("Improper path specified for " + ((HttpServletRequest)pageContext.getRequest()).getRequestURL());
                return TEMPLATE_ERROR;
            }

            // append forward slashes and jsp extension
            if (!path.startsWith("/")) {
                // Normalises "menu" to "/menu.jsp"; "/menu.jsp" is left as is.
                path = "/" + path;
            }
            if (!path.endsWith(TEMPLATE_EXTENSION)) {
                path = path + TEMPLATE_EXTENSION;
            }

            if ("default".equals(template)) {
                // use default template if the path singles it out
                String url = TEMPLATE_ROOT + "/default" + path;
                return url;
            }
            else {
                // use specified template, if file exists
                String url = TEMPLATE_ROOT + "/" + template + path;
                File file = new File(pageContext.getServletContext().getRealPath(url));
                if (!file.exists() || !file.isFile()) {
                    url = TEMPLATE_ROOT + "/default" + path;
                }
                return url;
            }
       }
        catch (Exception e) {
            return TEMPLATE_ERROR;
        }
    }

    /**
     * Determines the appropriate template from the properties.
     */
    protected String determineTemplate(PageContext pageContext, WidgetManager widgetManager) {
        // check if servlet map has template map
        Map templateMap = (Map)pageContext.getServletContext().getAttribute(CONTEXT_KEY_TEMPLATE_MAP);
        // Built once per servlet context and reused, so template properties added later are not
        // picked up.
        if (templateMap == null) {
            templateMap = new SequencedHashMap();
            List pathList = new ArrayList();
            Application app = Application.getInstance();
            // access the properties of the application
            Properties properties = app.getProperties();
            // check all properties that start with the template path prefix
            Iterator i = properties.keySet().iterator();
            String prop;
            while (i.hasNext()) {
                prop = (String)i.next();
                // A property "kacang.ui.template:/admin=blue" maps servlet paths starting with
                // "/admin" to template "blue".
                if (prop.startsWith("kacang.ui.template:")) {
                    String path = prop.substring("kacang.ui.template:".length());
                    // order list according to path length (descending order)
                    int c;
                    // Insertion before the first shorter entry keeps the list longest-first; equal
                    // lengths keep their arrival order.
                    for (c=0; c<pathList.size(); c++) {
                        String p = (String)pathList.get(c);
                        if (p.length() < path.length()) {
                            break;
                        }
                    }
                    // With "/admin" and "/admin/report", "/admin/report" is placed first, so the
                    // most specific prefix is tried first.
                    pathList.add(c, path);
                }
            }
            // go through path list in order
            Iterator i2 = pathList.iterator();
            String path, template;
            while (i2.hasNext()) {
                path = (String)i2.next();
                template = properties.getProperty("kacang.ui.template:" + path);
                // SequencedHashMap keeps this longest-first insertion order for the lookup below.
                templateMap.put(path, template);
            }
            // set the templatemap in the servlet context
            pageContext.getServletContext().setAttribute(CONTEXT_KEY_TEMPLATE_MAP, templateMap);
        }

        // start with the default widget manager template
        String template = widgetManager.getTemplate();
        String servletPath = ((HttpServletRequest)pageContext.getRequest()).getServletPath();
        // overwrite default template if path exists
        Iterator i = templateMap.keySet().iterator();
        while (i.hasNext()) {
            String path = (String)i.next();
            // The first, longest matching prefix wins. With no match, the widget manager's
            // template is kept.
            if (servletPath.startsWith(path)) {
                template = (String)templateMap.get(path);
                break;
            }
        }
        return template;
    }

    protected boolean exists(ServletContext context, HttpServletRequest request, String url) {
        String path = context.getRealPath(url);
        File file = new File(path);
        return file.exists() && file.isFile();
    }

    protected void include(PageContext pageContext, WidgetManager widgetManager, Displayable widget, String url) throws ServletException, IOException {
        try {
            ServletContext context = pageContext.getServletContext();
            HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();

            //don't put the included file out if the widget will not be shown in the view
            if (widget.isHidden()) {
                return;
            }

            //only include the url if the file exists
            //or else, do nothing. so ensure the ui is clean and no default
            //template need to be put in place of the original ones.
            if(exists(context, request, url)) {
                // store the widget manager in the request (if not already stored)
                if (request.getAttribute(REQUEST_KEY_WIDGET_MANAGER) == null) {
                    request.setAttribute(REQUEST_KEY_WIDGET_MANAGER, widgetManager);
                }
                // store the map of widgets in the request (if not already stored)
                if (request.getAttribute(REQUEST_KEY_WIDGET_MAP) == null) {
                    request.setAttribute(REQUEST_KEY_WIDGET_MAP, widgetManager.getWidgetMap());
                }

                // remember the original 'widget' object: for cases where the included JSP forwards to another JSP, or to another widgets
                // and you need to maintain the reference to the original widget.
                Object current = request.getAttribute(REQUEST_KEY_WIDGET);

                // store the current widget being rendered
                request.setAttribute(REQUEST_KEY_WIDGET, widget);

                // include template
                pageContext.include(url);

                // restore the widget
                request.setAttribute(REQUEST_KEY_WIDGET, current);
            }
        }
        catch (SocketException e) {
            // ignore error
            // a socket exception may occur if the user stops loading the page
        }
        catch (ServletException e) {
            throw e;
        }
        catch (IOException e) {
            throw e;
        }
        catch (Exception e) {
            // Other exceptions are rethrown as a ServletException carrying only their toString
            // text.
            throw new ServletException(e.toString());
        }
    }

}
