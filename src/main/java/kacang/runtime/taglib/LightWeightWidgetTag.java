/*
 * Builds or reuses a LightWeightWidget held as a scoped attribute and renders it when the tag
 * ends. init evaluates name, type and reload and looks up any object already stored under the name
 * in the chosen scope. It then either instantiates the class behind the type alias, applies the
 * parsed properties through BeanUtils and calls init, or reuses the stored object. In both cases
 * onRequest runs, followed by onValidate or onValidationFailed depending on isValid. The widget is
 * then stored back under the name, or a [[!!name!!]] marker is printed when none exists. doEndTag
 * writes header, body and footer, then clears the widget field.
 */
package kacang.runtime.taglib;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import kacang.Application;
import kacang.runtime.RenderManager;
import kacang.runtime.config.WidgetParser;
import kacang.runtime.filter.RuntimeFilter;
import kacang.ui.Event;
import kacang.ui.LightWeightWidget;
import kacang.ui.WidgetManager;
import kacang.util.Log;

import org.apache.commons.beanutils.BeanUtils;

/**
 * Custom tag to execute a LightWeightWidget
 * Format:
 * <pre>
 * <c:lightWeightWidget
 *      name="myWidget"
 *      type="..."
 *      scope="request"
 *      header="/template1.jsp"
 *      body="/template2.jsp"
 *      footer="/template3.jsp"
 *      properties="param1=value1&param2=value2"
 *      reload="false"
 *      >
 *      body contents for custom template tag...
 *      can also do stuff like this:
 *      <form name="f" method="post" action="<c:widgetUrl name="myFilter"/>">
 *          ...
 *      </form>
 * </c:lightWeightWidget>
 * </pre>
 *
 * In this example, this tag creates an instance of the lightWeightWidget class specified in the type tag,
 * initializes the params, then places the object in the specified scope using the "name" attribute as the key.
 *
 */
public class LightWeightWidgetTag extends BodyTagSupport {

    /**
     * Body value that copies the tag's buffered JSP body to the output instead of rendering a body
     * template.
     */
    public static final String TEMPLATE_CUSTOM = "custom";
    /**
     * Debug JSP included by renderFooter. It reads the same request attribute keys that DisplayTag
     * defines.
     */
    public static final String JSP_DEBUG = "/common/debug/debugLwWidget.jsp"; // pageContext
    /**
     * Separator between key=value pairs in the properties attribute.
     */
    public final static String PARAMETER_SEPARATOR = "&";

    private static Log log = Log.getLog(LightWeightWidgetTag.class);

    private String name;
    private String type;
    private String scope;
    private String header;
    private String body;
    private String footer;
    private String reload;
    private String properties;
    /**
     * Widget for the current use of the tag, set by init and read by the render methods. It is
     * null when creation failed, and doEndTag clears it.
     */
    private LightWeightWidget widget;

    /**
     * Filled by parseProperties only on the instantiation path, and read and written by
     * getProperty and the two-argument setProperty.
     */
    private Map propertyMap;



//========= TAG METHODS ================================================================================================

    public int doStartTag() throws JspException {
        // init creates, runs and stores the widget before the body is buffered, so the body can
        // already reach the widget through its scope attribute.
        this.init();
        // need to get body content
        return BodyTagSupport.EVAL_BODY_BUFFERED;
    }

    /**
     * Empty hook, called by the container before the first body evaluation.
     */
    public void doInitBody() throws JspException {
    }

    public int doAfterBody() throws JspException {
        // The body is evaluated once. Its buffered text is written out only by renderBody for the
        // custom template.
        return BodyTagSupport.SKIP_BODY;
    }

    public int doEndTag() throws JspException {
        // All output is produced after the body has been buffered, in the order header, body,
        // footer.
        renderHeader();
        // render body
        renderBody();
        renderFooter();

        // remove widget to free memory
        widget = null;

        return EVAL_PAGE;
    }

//========= HELPER METHODS =============================================================================================

    protected void init() throws JspException {
        String parsedName = (String) TagUtil.evaluate("name", this.getName(), String.class, this, pageContext);
        String parsedClassName = (String) TagUtil.evaluate("type", this.getType(), String.class, this, pageContext);
        String parsedReload = (String) TagUtil.evaluate("reload", this.getReload(), String.class, this, pageContext);

        // A missing or unrecognised scope falls back to page scope. The comparison is
        // case-sensitive, so scope="Session" also means page scope.
        int attributeScope = -1;
        if ("request".equals(this.getScope())) {
            attributeScope = PageContext.REQUEST_SCOPE;
        }
        else if("session".equals(this.getScope())) {
            attributeScope = PageContext.SESSION_SCOPE;
        }
        else if ("application".equals(this.getScope())) {
            attributeScope = PageContext.APPLICATION_SCOPE;
        }
        else {
            attributeScope = PageContext.PAGE_SCOPE;
        }

        Object object = null;
        if (parsedName != null) {
            // Without a name nothing is looked up, so object stays null and a new widget is built
            // on each request.
            object = (attributeScope != -1 ? pageContext.getAttribute(parsedName, attributeScope) : pageContext.findAttribute(parsedName));
        }

        // check for debug mode
        try {
            // This uses the same start-time key as DisplayTag, and renderFooter below reads it
            // back from page scope.
            boolean isDebugMode = "true".equals( pageContext.getAttribute( RuntimeFilter.SESSION_KEY_WIDGET_DEBUG_MODE, PageContext.SESSION_SCOPE ) );
            if ( isDebugMode ) {
                long startTime = System.currentTimeMillis();
                pageContext.setAttribute( DisplayTag.PAGE_CONTEXT_KEY_DEBUG_START_TIME, new Long( startTime ), PageContext.PAGE_SCOPE );
            }
        }catch(Exception e) {
        }

        // A stored object is replaced when reload reads as true, such as "true" or "TRUE".
        // Anything else, including a missing attribute, reuses it.
        if (object == null || Boolean.valueOf(parsedReload).booleanValue()) {
            // instantiate
            boolean initialised = false;
            try {
                // The type may be an alias that WidgetParser maps to a class name. The class then
                // needs a no-argument constructor reachable by newInstance and must be a
                // LightWeightWidget, or the cast throws.
                parsedClassName = WidgetParser.getClassNameForAlias(parsedClassName);
                Class objectClass = Class.forName(parsedClassName);
                widget = (LightWeightWidget)objectClass.newInstance();
                widget.setName(parsedName);
                // add params
                propertyMap = parseProperties();
                // Properties are applied before widget.init, so init sees the configured values.
                // HashMap iteration gives them no fixed order.
                Iterator i = propertyMap.keySet().iterator();

                while (i.hasNext()) {
                    String property = (String)i.next();
                    String value = (String)propertyMap.get(property);
                    setProperty(widget, property, value);
                }

                Application application = Application.getInstance();
                // One Event is built per request, and the same object is passed to init, onRequest
                // and the validation calls.
                Event event = new Event(application, null, "request", (HttpServletRequest)pageContext.getRequest(), (HttpServletResponse)pageContext.getResponse());
                widget.init(event);
                initialised = true;

                // invoke controller
                widget.onRequest(event);
                // call validation methods
                if (widget.isValid(event)) {
                    // Exactly one of onValidate and onValidationFailed runs, chosen by isValid for
                    // the same event.
                    widget.onValidate(event);
                } else {
                    widget.onValidationFailed(event);
                }



            }
            catch (ClassNotFoundException ex) {
                log.error(ex.toString(), ex);
                try {
                    // The message goes inside an HTML comment, so it appears only in the page
                    // source. widget is not assigned on this path, which leads to the [[!!name!!]]
                    // marker below.
                    pageContext.getOut().print("<!-- {{!!" + ex.toString() + "!!}} -->");
                }catch(IOException ioe) {
                }
            }
            catch(Exception e) {
                // A widget whose properties or init failed is dropped, so the next request
                // builds it again; a later failure still stores and renders it below.
                if (!initialised) {
                    widget = null;
                }
                log.error(e.toString(), e);
                try{
                   pageContext.getOut().print("<!-- {{!!" + e.toString() + "!!}} -->");
                }catch(IOException ioe) {}
            }
        }
        else {
            //call controller
            try {
                // Reuse path: init is not called again. A stored object that is not a
                // LightWeightWidget makes the cast throw, and the error is reported below.
                widget = (LightWeightWidget) object;
                Application application = Application.getInstance();
                Event event = new Event(application, null, "request", (HttpServletRequest)pageContext.getRequest(), (HttpServletResponse)pageContext.getResponse());

                // invoke controller
                ((LightWeightWidget)widget).onRequest(event);
                // call validation methods
            if (widget.isValid(event)) {
                    widget.onValidate(event);
                }
                else {
                    widget.onValidationFailed(event);
                }

            }catch(Exception e) {
                log.error(e.toString(), e);
                try{
                   pageContext.getOut().print("<!-- {{!!" + e.toString() + "!!}} -->");
                }catch(IOException ie) {}
            }
        }

        // The marker uses the unevaluated name attribute. A widget built fresh here replaces any
        // object already stored under the evaluated name.
        if (widget == null) {
            try {
                pageContext.getOut().print("[[!!"+this.getName()+"!!]]");
            }catch(IOException e) {}
        }
        else if (parsedName != null) {
            // store the widget in the chosen scope
            pageContext.setAttribute(parsedName, widget, attributeScope);
        }
    }

    /**
     * Parses the properties map
     * @return Map the properties
     */
    protected Map parseProperties() {
        Map propMap = new HashMap();

        // The properties attribute may itself be an expression and is evaluated before splitting.
        String props = (String) TagUtil.evaluate("properties", getProperties(), String.class, this, pageContext);
        if(props != null) {
            try{
                // For example, "param1=value1&param2=value2" gives param1→value1 and
                // param2→value2; "flag" alone maps flag to the empty string; and "a=b=c" keeps
                // only b as the value. Empty pairs such as "&&" produce no tokens.
                StringTokenizer st = new StringTokenizer(props, PARAMETER_SEPARATOR); //key=value&

                while(st.hasMoreTokens()) {
                    String tuple = st.nextToken();
                    //split keyvalue
                    StringTokenizer st2 = new StringTokenizer(tuple, "=");
                    // Keys and values are trimmed, and a repeated key keeps its last value because
                    // put overwrites.
                    String name = st2.nextToken().trim();
                    String value = "";
                    if (st2.hasMoreTokens()) {
                        value = st2.nextToken().trim();
                    }
                    propMap.put(name, value);
                }
            }catch(Exception e) {
                // malformed properties, return what was parsed so far
            }
        }
        return propMap;
    }

    /**
     * Renders the header
     */
    protected void renderHeader() throws JspException {
        try{
            if (widget != null) {
                WidgetManager widgetManager = WidgetManager.getWidgetManager();
                RenderManager.getInstance().renderHeader(pageContext, widgetManager, widget, getHeader());
            }
        }catch(Exception e) {
            // Only the message is logged here, without the stack trace, and it is also written
            // into the page as {{!!message!!}}.
            log.error(e.toString());
            try{
               pageContext.getOut().print("{{!!" + e.toString() + "!!}}");
            }catch(IOException ie) {}
        }
    }

    /**
     * Renders the body.
     * If a body tag has not been specified, renders the html body inside this tag.
     */
    protected void renderBody() throws JspException {
        try {
            if (widget == null) {
                return;
            }
            WidgetManager widgetManager = WidgetManager.getWidgetManager();
            BodyContent bContent = this.getBodyContent();

            // For the custom template, the buffered text goes to the enclosing writer, which is
            // the output outside this tag. Without buffered content, the next branch renders
            // "custom" as a template name.
            if ( TEMPLATE_CUSTOM.equals(getBody()) && bContent != null ) {
                bContent.getEnclosingWriter().print(bContent.getString());
            } else if ( getBody() != null && getBody().trim().length() > 0 ) {
                // A non-blank body attribute other than "custom" is rendered as a template, and a
                // blank or missing one falls through to the default body.
                RenderManager.getInstance().renderBody(pageContext, widgetManager, widget, getBody());
            } else {
                //use default body
                RenderManager.getInstance().renderBody(pageContext, widgetManager, widget, null);
            }
        }catch(Exception e) {
            log.error(e.toString());
            try{
               pageContext.getOut().print("{{!!" + e.toString() + "!!}}");
            }catch(IOException ie) {}
        }
    }

    /**
     * Renders the footer
     */
    protected void renderFooter() throws JspException {
        try{
            if (widget != null) {
                WidgetManager widgetManager = WidgetManager.getWidgetManager();
                RenderManager.getInstance().renderFooter(pageContext, widgetManager, widget, getFooter());
            }
        }catch(Exception e) {
            log.error(e.toString());
            try{
               pageContext.getOut().print("{{!!" + e.toString() + "!!}}");
            }catch(IOException ie) {}
        }

        // add debug info
        try {
            boolean isDebugMode = "true".equals( pageContext.getAttribute( RuntimeFilter.SESSION_KEY_WIDGET_DEBUG_MODE, PageContext.SESSION_SCOPE) );
            if ( isDebugMode ) {
                long currentTime = System.currentTimeMillis();
                // If debug mode was switched on after init ran, there is no start time and nothing
                // is included.
                Long startTime = (Long) pageContext.getAttribute( DisplayTag.PAGE_CONTEXT_KEY_DEBUG_START_TIME, PageContext.PAGE_SCOPE );
                if ( startTime != null ) {
                    long duration = currentTime - startTime.longValue();

                    WidgetManager widgetManager = WidgetManager.getWidgetManager();
                    // The recorded template is the body attribute when set, otherwise the URL
                    // RenderManager generates for this widget.
                    String url = ( getBody() != null ? getBody() : RenderManager.getInstance().generateUrl(pageContext, widgetManager, widget, "") );

                    // store attributes
                    pageContext.setAttribute(DisplayTag.REQUEST_KEY_DEBUG_DURATION, new Long(duration), PageContext.REQUEST_SCOPE);
                    pageContext.setAttribute(DisplayTag.REQUEST_KEY_DEBUG_WIDGET, widget, PageContext.REQUEST_SCOPE);
                    // Request scope lets the included debug JSP read these values. Any failure in
                    // the debug step is swallowed.
                    pageContext.setAttribute(DisplayTag.REQUEST_KEY_DEBUG_WIDGET_TEMPLATE, url, PageContext.REQUEST_SCOPE);

                    // include jsp
                    pageContext.include(JSP_DEBUG);
                }
            }
        }catch(Exception e) {
        }
    }


    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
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

    public String getReload() {
        return reload;
    }

    public void setReload(String reload) {
        this.reload = reload;
    }

    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }

    public void setProperty(String property, String value) {
        // Writes into the map from the last parseProperties call. The widget itself is not
        // changed.
        propertyMap.put(property, value);
    }

    public String getProperty(String property) {
        // Reads from the map from the last parseProperties call, which may differ from the
        // widget's current property values.
        return (String) propertyMap.get(property);
    }

        /**
     * Sets a property of the specified attribute to the specified value.
     * Base implementation uses BeanUtils.setProperty().
     * @see org.apache.commons.beanutils
     *
     * @param widget The widget
     * @param attribute The attribute
     * @param value The value
     * @throws Exception If an error occurs
     */
    protected void setProperty(Object widget, String attribute, String value) throws Exception {
        // BeanUtils converts the string value to the target property's type before setting it. An
        // exception here reaches the catch block in init, where the widget is dropped because init
        // has not yet completed.
        BeanUtils.setProperty(widget, attribute, value);
    }
}
