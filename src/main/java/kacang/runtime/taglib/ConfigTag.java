/*
 * Configures a page's widgets from the XML held in the tag body and then hands the request to the
 * controller. The buffered body is hashed and compared with the hash stored on the cached Page.
 * Only a first visit in the session, a true reloadable flag, an unregistered page or a changed
 * body causes the old page to be removed and the body to be parsed again. doStartTag asks for a
 * buffered body and doAfterBody stops after one pass. doEndTag runs processPageConfig and turns
 * its result into EVAL_PAGE or SKIP_PAGE.
 */
package kacang.runtime.taglib;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

import kacang.runtime.HttpController;
import kacang.runtime.RuntimeUtil;
import kacang.runtime.config.WidgetParser;
import kacang.stdui.Page;
import kacang.ui.Widget;
import kacang.ui.WidgetManager;
import kacang.util.Log;

/**
 * Custom tag to configure document-based pages
 * Used with documents that contain the actual tags on how the pages are rendered.
 * Format:
 * <pre>
 * <c:config name="/page.jsp">
 *      <page url="/page.jsp">
 *          ...page tags...
 *      </page>
 *
 *      <page url="/main.jsp" ...>
 *          ...more page tags...
 *      </page>
 *
 *      ...rest of resource tags...
 * </c:config>
 * <<html content>>
 * </pre>
 *
 */
public class ConfigTag extends BodyTagSupport {


    public final static String DEFAULT_APPLICATION_CONFIG = "/WEB-INF/application.xml";

    public final static String APPLICATION_KEY_CONFIG_MODIFIED = "ApplicationKeyLastUpdate";

    public final static String APPLICATION_KEY_PAGE_PREFIX = "PageConfig_";

    /**
     * Session attribute set to the string "true" once any configured page has been parsed. It is a
     * single session-wide marker, not one per page.
     */
    public final static String SESSION_KEY_VISITED = "PageVisited";


    private static Log log = Log.getLog(ConfigTag.class);


    private String name;
    /**
     * Evaluated as an expression at end tag. Only a value that Boolean.valueOf reads as true, such
     * as "true" or "TRUE", forces a re-parse on every request.
     */
    private String reloadable;


//========= PROPERTIES =================================================================================================


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getReloadable() {
        return reloadable;
    }

    public void setReloadable(String reloadable) {
        this.reloadable = reloadable;
    }


//========= TAG METHODS ================================================================================================

  /**
   * Init tag
   *
   * @return javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_BUFFERED
   * @throws JspException
   */
   public int doStartTag() throws JspException {
      // init is an empty hook for subclasses. EVAL_BODY_BUFFERED captures the config body into
      // BodyContent instead of writing it to the output, and processPageConfig reads it from
      // there.
      this.init();
      // need to get body content
      return BodyTagSupport.EVAL_BODY_BUFFERED;
   }


   /**
    * Process body
    *
    * @return javax.servlet.jsp.tagext.Tag.SKIP_BODY
    * @throws JspException
    */
   public int doAfterBody() throws JspException {
      // The body is evaluated once, and its buffered text is never copied to the page output.
      return Tag.SKIP_BODY;
   }

    /**
     * Processes the page config
     *
     * @return Tag.EVAL_PAGE or Tag.SKIP_PAGE
     * @throws JspException
     */
    public int doEndTag() throws JspException {
        // A true result from the controller skips the remainder of the JSP. False, including after
        // an exception, lets the page render.
        boolean redirection = processPageConfig();
        if (!redirection) {
          return Tag.EVAL_PAGE;
        }else{
          return Tag.SKIP_PAGE;
        }
    }


//========= HELPER METHODS =============================================================================================

    protected void init() throws JspException {

    }

    /**
     * Processes the page config
     */
    protected boolean processPageConfig() throws JspException {

        try {
            // do the actual tag processing
            HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
            HttpServletResponse response = (HttpServletResponse)pageContext.getResponse();
            HttpSession session = request.getSession();

            BodyContent bodyContent = this.getBodyContent();
            String bodyContentString = (bodyContent != null ? bodyContent.getString() : null);
            Page page = null;
            boolean currentPageExists = false;
            // When this JSP is included, the include attribute holds the included file's path, so
            // pages are keyed by the file holding the tag rather than by the outer request path.
            String servletPath = (String)request.getAttribute("javax.servlet.include.servlet_path");
            if(servletPath == null) {
                servletPath = request.getServletPath();
            }
            WidgetManager widgetManager = WidgetManager.getWidgetManager();
            page = (Page) widgetManager.getPage(servletPath);

            String parsedReloadable = (String) TagUtil.evaluate("reloadable", this.getReloadable(), String.class, this, pageContext);
            boolean reload =  Boolean.valueOf(parsedReloadable).booleanValue();
            // Because the visited flag is session-wide, once any page has been parsed, firstTime
            // is false for every page in that session.
            boolean firstTime = !(Boolean.valueOf((String) session.getAttribute(SESSION_KEY_VISITED)))
                    .booleanValue();


            // has the configuration changed?
            boolean configModified = true;
            if ( page != null && bodyContentString != null) {
                String cachedBodyContent = (String) page.getConfig();
                // The cache holds the decimal hashCode of the raw, unevaluated body; for example,
                // a body hashing to -1234 is stored as "-1234". A missing page or body keeps
                // configModified true.
                configModified = !(new Integer(bodyContentString.hashCode()).toString().equals(cachedBodyContent));
            }


            // All four conditions are needed to skip. A new session, reloadable true, an
            // unregistered page or a different body each fall through to re-parsing.
            if ( !firstTime && page != null && !reload && !configModified ) {
                // page already configured and unchanged
                return false;
            }

            log.debug("processPageConfig start: " + bodyContent);
            // remove old widget set from widget manager
            if (page != null) {
                // The old page is removed before parsing. If the body is absent or yields no
                // widgets, currentPageExists stays false, and whatever page holds is passed to
                // addWidget again at the end.
                widgetManager.removeWidget(page);
            }

            if (bodyContent != null) {
                // read from config
                String content = (String)TagUtil.evaluate(null, bodyContentString, String.class, null, pageContext);
                if (content != null) {
                    // A UTF-8 XML declaration is prepended and the string is encoded as UTF-8, so
                    // the declared and actual encodings agree.
                    content = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + content);
                    InputStream configIn = new ByteArrayInputStream(content.getBytes("UTF-8"));
                    WidgetParser widgetParser = new WidgetParser();
                    widgetParser.setWidgetManager(widgetManager);
                    // Validation follows the servlet context init parameter, and an absent
                    // parameter reads as false.
                    widgetParser.setValidating(Boolean.valueOf(pageContext.getServletContext().getInitParameter(WidgetParser.INIT_PARAMETER_VALIDATE)).booleanValue());
                    Widget[] widgets = widgetParser.parseConfig(configIn);
                    if (widgets != null) {
                        // first widget must be a page
                        if ( !(widgets[0] instanceof Page )) {
                            // This is caught below and shown through RuntimeUtil.displayException,
                            // so a config that does not start with a page renders an error and
                            // returns false.
                            throw new RuntimeException("Page Not Defined");
                        }
                        page = (Page) widgets[0];

                        // add all widgets in this page to widgetmanager
                        for (int i = 0; i < widgets.length; i++) {
                            // Only Page widgets in the parsed array are added by this loop.
                            if ( widgets[i] instanceof Page ) {
                                Page newPage = (Page) widgets[i];
                                // A page without a url takes the current path. For example, a body
                                // with <page> and <page url="/main.jsp"> served from /page.jsp
                                // registers the first page as /page.jsp and marks the current page
                                // as found.
                                if (newPage.getUrl() == null) {
                                    // set page url to current url
                                    newPage.setUrl(servletPath);
                                    currentPageExists = true;
                                } else if (newPage.getUrl().equals(servletPath)) {
                                    currentPageExists = true;
                                }
                                widgetManager.addWidget(newPage);

                            }
                        }
                        // The hash is stored on widgets[0] only, and the next request's change
                        // check reads it from there.
                        page.setConfig( new Integer( bodyContentString.hashCode() ).toString() );
                        session.setAttribute(SESSION_KEY_VISITED, "true");
                    }
                }
            }

            // When no parsed page carries the current path, page is passed to addWidget once more.
            if (!currentPageExists){
                widgetManager.addWidget(page);
            }

            log.debug("processPageConfig end: " + page + " " + (new Date()));
            return HttpController.getInstance().processRequestAndForward(request, response);
        }
        catch (Exception ex) {
            // Any exception from lookup, evaluation, parsing or the controller is displayed in the
            // response instead of propagating as a JspException.
            RuntimeUtil.displayException(pageContext.getRequest(), pageContext.getResponse(), ex);
            // raised an exception, don't process
            return false;
        }
    }

}
