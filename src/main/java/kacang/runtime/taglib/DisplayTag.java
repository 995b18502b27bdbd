/*
 * Renders one registered widget by name, with the work split across the tag's lifecycle.
 * doStartTag evaluates the name, runs the controller's request handling for the widget and writes
 * its header. doEndTag writes the body and then the footer through RenderManager. Each step looks
 * the widget up again in the shared WidgetManager by parsedName, so an unknown name prints a
 * marker and the render steps do nothing. With the "custom" body value, the request attribute
 * "widget" points at this widget while the JSP body runs and is restored afterwards. When the
 * session debug flag is "true", the time from init to the end of the footer is measured and a
 * debug JSP is included.
 */
package kacang.runtime.taglib;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import kacang.runtime.HttpController;
import kacang.runtime.RenderManager;
import kacang.runtime.filter.RuntimeFilter;
import kacang.ui.Widget;
import kacang.ui.WidgetManager;
import kacang.util.Log;

/**
 * Tag to display a widget.
 * The widget name is specified by the "name" attribute.
 *
 * Each widget is rendered given a different template.
 *
 */
public class DisplayTag extends BodyTagSupport {
    /**
     * Body value that includes the tag's JSP body inline and exposes the widget as the request
     * attribute "widget".
     */
    public static final String TEMPLATE_CUSTOM = "custom";

    public static final String JSP_DEBUG = "/common/debug/debugWidget.jsp"; // pageContext
    /**
     * Page-scoped start time written by init and read by renderFooter to compute the duration.
     */
    public static final String PAGE_CONTEXT_KEY_DEBUG_START_TIME = "kacang.widget.debug.start"; // PAGECONTEXT scope
    /**
     * The three request-scoped keys below pass the widget, its template and the duration to the
     * included debug JSP.
     */
    public static final String REQUEST_KEY_DEBUG_WIDGET =  "kacang.widget.debug.widget"; // REQUEST scope
    public static final String REQUEST_KEY_DEBUG_WIDGET_TEMPLATE =  "kacang.widget.debug.template";
    public static final String REQUEST_KEY_DEBUG_DURATION =  "kacang.widget.debug.duration"; // REQUEST scope

    private static Log log = Log.getLog(DisplayTag.class);

    private String name;
    private String header;
    private String body;
    private String footer;
    private RenderManager renderManager;
    /**
     * Previous value of the request attribute "widget", saved in doStartTag and put back in
     * doEndTag for the custom template.
     */
    private Object current;
    /**
     * Name after expression evaluation, set in init and used by every later lookup in this tag.
     */
    private String parsedName;

//========= TAG METHODS ================================================================================================

    public int doStartTag() throws JspException {
        // init must run first, because it sets parsedName and renderManager, which renderHeader
        // and evalBody read.
        init();

        // render header
        renderHeader();

        if (TEMPLATE_CUSTOM.equals(this.getBody())) {
            HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
            // Saving the current value and restoring it in doEndTag lets nested custom display
            // tags each expose their own widget and hand the outer one back when they end.
            current = request.getAttribute("widget");

            String parsedName = (String) TagUtil.evaluate("name", this.getName(), String.class, this, pageContext);
            WidgetManager widgetManager = WidgetManager.getWidgetManager();
            Widget widget = widgetManager.getWidget(parsedName);

            request.setAttribute("widget", widget);
        }

        return evalBody();
    }

    protected int evalBody() {
        Widget widget = WidgetManager.getWidgetManager().getWidget(parsedName);
        // The body is included unbuffered only for the custom template with a visible widget. A
        // hidden or missing widget skips it.
        return (TEMPLATE_CUSTOM.equals(this.getBody()) && widget != null && !widget.isHidden() ? EVAL_BODY_INCLUDE : SKIP_BODY);
    }

    public int doAfterBody() throws JspException {
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException {
        // render body
        renderBody();
        // Restoring after renderBody keeps this widget visible as "widget" during body rendering.
        if (TEMPLATE_CUSTOM.equals(this.getBody())) {
            HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
            request.setAttribute("widget", current);

        }
        // render footer
        renderFooter();

        // The saved reference is cleared so the handler holds no request object after the tag
        // ends.
        current = null;
        return EVAL_PAGE;
    }


//========= HELPER METHODS =============================================================================================

    protected void init() throws JspException {
        // The name attribute may hold an expression, which TagUtil evaluates against this page
        // context.
        parsedName = (String) TagUtil.evaluate("name", this.getName(), String.class, this, pageContext);

        renderManager = RenderManager.getInstance();

        // check for debug mode
        try {
            // Debug mode is on only when the session attribute equals the string "true". Any
            // failure here is ignored, and rendering proceeds without timing.
            boolean isDebugMode = "true".equals( pageContext.getAttribute( RuntimeFilter.SESSION_KEY_WIDGET_DEBUG_MODE, PageContext.SESSION_SCOPE ) );
            if ( isDebugMode ) {
                long startTime = System.currentTimeMillis();
                pageContext.setAttribute( PAGE_CONTEXT_KEY_DEBUG_START_TIME, new Long( startTime ), PageContext.PAGE_SCOPE );
            }
        }catch(Exception e) {
        }

        // was widget sucessfully added?
        Widget widget = WidgetManager.getWidgetManager().getWidget(parsedName);
        if (widget ==  null) {
            try {
                // A missing widget prints the unevaluated name attribute, for example
                // [[!!myWidget!!]], and no controller call is made.
                pageContext.getOut().print("[[!!"+this.getName()+"!!]]");
            }catch(IOException e) {}
        }
        else{
            // invoke controller
            HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
            HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
            // The controller's request handling for this widget runs here, before doStartTag calls
            // renderHeader.
            HttpController.getInstance().invokeOnRequest(request, response, widget);
        }
    }


    /**
     * Renders the header
     */
    protected void renderHeader() throws JspException {
        try{
            Widget widget = WidgetManager.getWidgetManager().getWidget(parsedName);
            if (widget != null) {
                WidgetManager widgetManager = WidgetManager.getWidgetManager();
                // The header attribute is passed as given, including null when it was not set.
                renderManager.renderHeader(pageContext, widgetManager, widget, getHeader());
            }
        }catch(Exception e) {
            // Rendering errors are logged and written into the page as {{!!message!!}} instead of
            // failing the JSP. The footer and body catch blocks follow the same pattern.
            log.error("Error rendering header:"+e.toString(), e);
            try{
               pageContext.getOut().print("{{!!" + e.toString() + "!!}}");
            }catch(IOException ie) {}
        }
    }

    /**
     * Renders the body. If a body tag has not been specified,
     * renders the html body inside this tag.
     */
    protected void renderBody() throws JspException {
        try {
            Widget widget = WidgetManager.getWidgetManager().getWidget(parsedName);
            if (widget == null) {
                return;
            }

            BodyContent bodyContent = this.getBodyContent();
            WidgetManager widgetManager = WidgetManager.getWidgetManager();

            // Order of choice: a non-blank body attribute is used as the template, then non-blank
            // buffered body content, then the widget's default body, requested from RenderManager
            // with a null template.
            if (getBody() != null && getBody().trim().length() > 0) {
                renderManager.renderBody(pageContext, widgetManager, widget, getBody());

            } else if (bodyContent != null && bodyContent.getString().trim().length() > 0) {
                bodyContent.writeOut(pageContext.getOut());

            } else {
                // use default body
                renderManager.renderBody(pageContext, widgetManager, widget, null);
            }
        }catch(Exception e) {
            log.error("Error rendering body:"+e.toString(), e);
            try{
               pageContext.getOut().print("{{!!" + e.toString() + "!!}}");
            }catch(IOException ie) {}
        }
    }

    /**
     * Renders the footer
     */
    protected void renderFooter() throws JspException {
        try {
            Widget widget = WidgetManager.getWidgetManager().getWidget(parsedName);
            if (widget != null) {
                WidgetManager widgetManager = WidgetManager.getWidgetManager();
                renderManager.renderFooter(pageContext, widgetManager, widget, getFooter());
            }
        }catch(Exception e) {
            log.error("Error rendering footer:"+e.toString(), e);
            try{
               pageContext.getOut().print("{{!!" + e.toString() + "!!}}");
            }catch(IOException ie) {}
        }

        // add debug info
        try {
            // The footer step closes the timing started in init.
            boolean isDebugMode = "true".equals(pageContext.getAttribute(RuntimeFilter.SESSION_KEY_WIDGET_DEBUG_MODE,PageContext.SESSION_SCOPE));
            if (isDebugMode) {
                long currentTime = System.currentTimeMillis();
                Long startTime = (Long) pageContext.getAttribute(PAGE_CONTEXT_KEY_DEBUG_START_TIME, PageContext.PAGE_SCOPE);
                if (startTime != null) {
                    // For example, a start of 1000 ms and an arrival here at 1250 ms give a
                    // duration of 250.
                    long duration = currentTime - startTime.longValue();

                    WidgetManager widgetManager = WidgetManager.getWidgetManager();
                    Widget widget = widgetManager.getWidget(parsedName);
                    // The recorded template is the body attribute when set; otherwise it is the
                    // URL RenderManager generates for the widget with an empty string argument.
                    String url = (getBody() != null ? getBody() : RenderManager.getInstance().generateUrl(pageContext, widgetManager, widget, ""));

                    // store attributes
                    pageContext.setAttribute(REQUEST_KEY_DEBUG_DURATION, new Long(duration), PageContext.REQUEST_SCOPE);
                    // These go in request scope so the included debug JSP can read them. Any debug
                    // failure is swallowed.
                    pageContext.setAttribute(REQUEST_KEY_DEBUG_WIDGET, widget, PageContext.REQUEST_SCOPE);
                    pageContext.setAttribute(REQUEST_KEY_DEBUG_WIDGET_TEMPLATE, url, PageContext.REQUEST_SCOPE);

                    // include jsp
                    pageContext.include(JSP_DEBUG);
                }
            }
        }catch(Exception e) {
        }
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getFooter() {
        return footer;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }
}
