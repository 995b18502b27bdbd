/*
 * Wraps each request once. A request marker makes re-entry pass straight through. It sets the
 * request encoding and JSTL locale defaults, and can switch to a locale from the user's profile.
 * It wraps multipart POSTs and loads widget definitions from XML files into the session's widget
 * manager. The controller may forward the request; if it does not, the rest of the chain runs.
 * Slow requests are then logged, and in widget debug mode the elapsed time is appended to the
 * output. A finally block clears the thread-bound request and locale and rolls back any multipart
 * handler.
 */
package kacang.runtime.filter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.jstl.core.Config;
import javax.servlet.jsp.jstl.fmt.LocalizationContext;

import kacang.Application;
import kacang.runtime.HttpController;
import kacang.runtime.RuntimeUtil;
import kacang.runtime.config.WidgetParser;
import kacang.runtime.upload.DiskMultipartRequestHandler;
import kacang.runtime.upload.MultipartRequest;
import kacang.runtime.upload.MultipartRequestHandler;
import kacang.services.security.User;
import kacang.stdui.Page;
import kacang.ui.Widget;
import kacang.ui.WidgetManager;
import kacang.util.ApplicationResourceBundle;
import kacang.util.Log;

public class RuntimeFilter implements Filter {
    /**
     * Web-app path of the application config; processConfig resolves it to a disk file through the
     * servlet context.
     */
    public static final String DEFAULT_APPLICATION_CONFIG = "/WEB-INF/application.xml";

    public static final String SESSION_KEY_WIDGET_DEBUG_MODE = "kacang.widget.debug";
    /**
     * Session key holding the last-modified time of the application config last loaded; page
     * configs use this key plus "_" plus the page file name.
     */
    public static final String SESSION_KEY_CONFIG_MODIFIED = "kacang.runtime.SessionKeyLastUpdate";
    public static final String PARAMETER_KEY_RELOAD = "reload";
    public static final String REQUEST_KEY_FILTER_INVOKED = "kacang.runtime.FilterInvoked";
    public static final String FILTER_INIT_PARAMETER_DEBUG = "debug";
    public static final String FILTER_INIT_PARAMETER_CONFIG = "processConf";
    public static final String PROPERTY_USER_LOCALE = "kacang.runtime.userLocale";

    public static final String PROPERTY_SLOW_REQUEST_LOG_THRESHOLD = "kacang.runtime.slowRequestLogThreshold";
    /**
     * In milliseconds; used when the threshold property is missing or not a number.
     */
    public static final long DEFAULT_SLOW_REQUEST_LOG_THRESHOLD = 60000;

    private FilterConfig filterConfig;
    private Log log = Log.getLog(getClass());
    private boolean validateXml = false;
    private boolean processConf = false;
    /**
     * The threshold is read on the first completed request and cached for the filter's lifetime,
     * so later property changes are not picked up.
     */
    private boolean slowRequestSet = false;
    private long slowRequest;

    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;
        // Boolean.valueOf yields false for a missing parameter, so both options default to off.
        validateXml = Boolean.valueOf(filterConfig.getInitParameter(WidgetParser.INIT_PARAMETER_VALIDATE)).booleanValue();
        processConf = Boolean.valueOf(filterConfig.getInitParameter(FILTER_INIT_PARAMETER_CONFIG)).booleanValue();
    }

    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        boolean filterInvoked = (req.getAttribute(REQUEST_KEY_FILTER_INVOKED) != null);

        // determine whether filter has already been invoked for this request (pipelining)
        if (filterInvoked) {
            chain.doFilter(req, resp);
            return;
        }

        // The marker is set before any other work, so a forward or include that passes through
        // this filter again in the same request goes straight to the chain.
        req.setAttribute(REQUEST_KEY_FILTER_INVOKED, "true");

        long start = System.currentTimeMillis();
        boolean redirection = false;
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) resp;
        String contentType = request.getContentType();
        String method = request.getMethod();
        MultipartRequestHandler multipartHandler = null;
        Application app = Application.getInstance();

        // internationalize support
        boolean allowUserLocale = Boolean.valueOf(app.getProperty(PROPERTY_USER_LOCALE)).booleanValue();
        Locale userLocale = null;
        Locale appLocale = null;
        String appBundleName = null;

        try {
            // set the current request
            Application.setThreadRequest(request);

            // Must run before any parameter is read, because the servlet API ignores the encoding
            // once the body has been parsed.
            setCharacterEncoding(request);
            
            // Application-wide defaults are set first; the user-locale block below may override
            // them for this request.
            setResourceBundle(request);

            // support locale in user profile, if
            // specified (via kacang.runtime.userLocale)

            if (allowUserLocale) {
                appLocale = app.getLocale();
                appBundleName = app.getResourceBundleName();
            	
            	User user = WidgetManager.getWidgetManager(request).getUser();
            	if (user != null) {
            		String localeStr = (String) user.getProperty("locale");
            		userLocale = ApplicationResourceBundle.parseLocale(localeStr, appLocale);
            	}
            	else {
                    // With no user on the widget manager, the application locale is used
                    // unchanged.
                    userLocale = appLocale;
            	}
                
                // getBundle falls back through less specific locales to the base bundle. If none
                // exists it throws MissingResourceException, which is not caught below and leaves
                // through the finally block.
                ResourceBundle bundle = ResourceBundle.getBundle(appBundleName, userLocale);
                // The thread-bound locale and bundle are undone by resetThreadLocale in the
                // finally block.
                Application.setThreadLocale(userLocale, appBundleName, bundle);

                LocalizationContext lc = new LocalizationContext(bundle, userLocale);
                Config.set(request, "javax.servlet.jsp.jstl.fmt.localizationContext", lc);
                Config.set(request, "javax.servlet.jsp.jstl.fmt.locale", userLocale);    
            }

            // Only POSTs of type multipart/form-data are wrapped; a GET with that content type
            // passes through unchanged. The wrapper replaces request for every later step,
            // including the chain.
            if (contentType != null && contentType.startsWith("multipart/form-data") && method.equalsIgnoreCase("POST")) {
                request = new MultipartRequest(request);
                try {
                    multipartHandler = new DiskMultipartRequestHandler();
                    // If parsing fails, the error is written to the response, but processing goes
                    // on with the wrapper. multipartHandler is already non-null, so the finally
                    // block still rolls it back.
                    multipartHandler.handleRequest(request);
                    ((MultipartRequest) request).setMultipartHandler(multipartHandler);
                } catch (Exception e) {
                    log.error("Error processing multipart request: " + e.toString(), e);
                    RuntimeUtil.displayException(request, response, e);
                }
            }

            // Config is loaded before processRequest, so widgets it registers exist when the
            // controller handles the request.
            processConfig(request, response);
            // True means the controller already forwarded or redirected; the content type, the
            // chain and the debug output are then skipped.
            redirection = processRequest(request, response);

            if (!redirection) {
                setContentType(response);
                chain.doFilter(request, response);
            }

            try {
                long end = System.currentTimeMillis();
                long elapsedTime = end - start;

                //get the slow request log threshold
                if (!slowRequestSet) {
                    // parseLong throws on a null or non-numeric property; both cases are caught
                    // and fall back to the default.
                    try {
                        slowRequest = Long.parseLong(Application.getInstance().getProperty(PROPERTY_SLOW_REQUEST_LOG_THRESHOLD));
                    } catch (Exception e) {
                        //the default slow request value is 60000 ms
                        slowRequest = DEFAULT_SLOW_REQUEST_LOG_THRESHOLD;
                    }
                    slowRequestSet = true;
                }

                // With the default of 60000, a request taking 61000 ms is logged at debug level
                // with its URL, query string, and free and maximum heap bytes.
                if (elapsedTime >= slowRequest) {
                    String requestURL = request.getRequestURI();
                    if (request.getQueryString() != null) {
                        requestURL += "?" + request.getQueryString();
                    }

                    long freeMemory = Runtime.getRuntime().freeMemory();
                    long maxMemory = Runtime.getRuntime().maxMemory();
                    log.debug("REQUEST:\t" + requestURL + "\t" + elapsedTime + "ms\t" + freeMemory + "/" + maxMemory);
                }

                HttpSession session = request.getSession(false);
                // Only the string "true" turns debug mode on; getSession(false) avoids creating a
                // session just for this check.
                boolean isDebugMode = (session != null) ? "true".equals(session.getAttribute(SESSION_KEY_WIDGET_DEBUG_MODE)) : false;

                if (!redirection && isDebugMode) {
                    PrintWriter out = response.getWriter();
                    out.println("/* " + elapsedTime + " ms */");
                }
            } catch (Exception e) {
            }
        } catch (IllegalStateException e) {
            // Only IllegalStateException is caught here; other exceptions propagate once the
            // finally block has run.
            log.warn("IllegalStateException: " + request.getRequestURI());
        } finally {
            Application.resetThreadRequest();

            if (allowUserLocale) {
                Application.resetThreadLocale();
                // Puts the request's JSTL settings back to the application bundle name and locale
                // captured before the override.
                Config.set(request, "javax.servlet.jsp.jstl.fmt.localizationContext", appBundleName);
                Config.set(request, "javax.servlet.jsp.jstl.fmt.locale", appLocale);
            }
            
            // ensure that multipart files are removed
            if (multipartHandler != null) {
                multipartHandler.rollback();
            }

            // retrieve underlying servlet request
            if (request instanceof MultipartRequest) {
                req = ((MultipartRequest) request).getRequest();  //original request object
            }
        }
    }

    public void destroy() {
        this.filterConfig = null;
    }

    /**
     * Sets the resource bundle (internationalization).
     * @param request
     */
    protected void setResourceBundle(HttpServletRequest request) {
        Application application = Application.getInstance();
        // The bundle is given by its base name as a String, which JSTL accepts for this setting.
        Config.set(request, "javax.servlet.jsp.jstl.fmt.localizationContext", application.getResourceBundleName());
        Config.set(request, "javax.servlet.jsp.jstl.fmt.locale", application.getLocale());
    }

    /**
     * Sets the character encoding.
     * @param request
     */
    protected void setCharacterEncoding(HttpServletRequest request) throws UnsupportedEncodingException {
        Application application = Application.getInstance();
        String characterEncoding = application.getCharacterEncoding();

        // A null application encoding falls back to UTF-8.
        if (characterEncoding != null) {
            request.setCharacterEncoding(characterEncoding);
        } else {
            request.setCharacterEncoding("UTF-8");
        }
    }

    /**
     * Sets the content type.
     * @param response
     */
    protected void setContentType(HttpServletResponse response) {
        Application application = Application.getInstance();
        String contentType = application.getContentType();

        if (contentType != null) {
            response.setContentType(contentType);
        } else {
            response.setContentType("text/html;charset=UTF-8");
        }
    }

    /**
     * Processes the application and page configuration files.
     * @param request
     * @param response
     */
    protected void processConfig(HttpServletRequest request, HttpServletResponse response) {
        // bypass process config if application conf is disabled
        if (!processConf) {
            // Controlled by the processConf init parameter, which is off by default.
            return;
        }

        try {
            // getRealPath can return null when the app is not expanded on disk. The File
            // constructor then throws NullPointerException, which the catch below reports.
            File configFile = new File(filterConfig.getServletContext().getRealPath(DEFAULT_APPLICATION_CONFIG));

            if (configFile.exists() && configFile.isFile()) {
                Long modified = new Long(configFile.lastModified());
                HttpSession session = request.getSession(true);

                if (session != null) {
                    Long lastUpdate = (Long) session.getAttribute(SESSION_KEY_CONFIG_MODIFIED);
                    boolean reload = Boolean.valueOf(request.getParameter(PARAMETER_KEY_RELOAD)).booleanValue();

                    // The application config loads once per session; after that only when
                    // reload=true and the file is newer. For example, with 1000 recorded and the
                    // file at 2000, reload=true reloads it, while a request without reload does
                    // not.
                    if (lastUpdate == null || (reload && modified.compareTo(lastUpdate) > 0)) {
                        InputStream configIn = new FileInputStream(configFile);
                        WidgetManager widgetManager = WidgetManager.getWidgetManager(request);
                        WidgetParser widgetParser = new WidgetParser();
                        widgetParser.setWidgetManager(widgetManager);
                        widgetParser.setValidating(validateXml);

                        Widget[] widgets;
                        try {
                            widgets = widgetParser.parseConfig(configIn);
                        } finally {
                            configIn.close();
                        }

                        // add application config to widget manager
                        if (widgets != null) {
                            for (int i = 0; i < widgets.length; i++) {
                                // Only Page widgets from the application config are registered.
                                if (widgets[i] instanceof Page) {
                                	widgetManager.addWidget(widgets[i]);
                                }
                            }
                        }

                        // Records the file's modification time, so later requests in this session
                        // compare against it.
                        session.setAttribute(SESSION_KEY_CONFIG_MODIFIED, new Long(configFile.lastModified()));
                    }
                }
            }

            // The page config sits beside the servlet path; for example, /foo/bar.jsp uses
            // /foo/bar.jsp.xml.
            String pageConfigFileName = request.getServletPath() + ".xml";
            File pageConfigFile = new File(filterConfig.getServletContext().getRealPath(pageConfigFileName));
            if (pageConfigFile.exists() && pageConfigFile.isFile()) {
                Long modified = new Long(pageConfigFile.lastModified());
                HttpSession session = request.getSession(true);
                // A per-page key tracks each page file's load time separately in the session.
                String sessionKey = SESSION_KEY_CONFIG_MODIFIED + "_" + pageConfigFileName;

                Long lastUpdate = (Long) session.getAttribute(sessionKey);
                boolean reload = Boolean.valueOf(request.getParameter(PARAMETER_KEY_RELOAD)).booleanValue();

                // Unlike the application config, a page config reloads whenever the file is newer,
                // even without reload. Any reload=true request also reloads it, whatever the
                // times.
                if (lastUpdate == null || reload || modified.compareTo(lastUpdate) > 0) {
                    InputStream configIn = new FileInputStream(pageConfigFile);
                    WidgetManager widgetManager = WidgetManager.getWidgetManager(request);
                    WidgetParser widgetParser = new WidgetParser();
                    widgetParser.setWidgetManager(widgetManager);
                    widgetParser.setValidating(validateXml);

                    Widget[] widgets;
                    try {
                        widgets = widgetParser.parseConfig(configIn);
                    } finally {
                        configIn.close();
                    }

                    // add page config to widget manager
                    if (widgets != null) {
                        for (int i = 0; i < widgets.length; i++) {
                            // Every widget from a page file is registered, not only Page widgets.
                            widgetManager.addWidget(widgets[i]);
                        }
                    }

                    session.setAttribute(sessionKey, new Long(pageConfigFile.lastModified()));
                }
            }
        } catch (Exception e) {
            // write out exception if error occurs
            // processing config
            log.error("Error processing config: " + e.toString(), e);
            // The error is written to the response but not rethrown, so doFilter goes on to
            // processRequest.
            RuntimeUtil.displayException(request, response, e);
        }
    }

    protected boolean processRequest(ServletRequest request, ServletResponse response) {
        try {
            HttpController controller = HttpController.getInstance();
            // Any exception yields false after the error is displayed, so doFilter still runs the
            // chain.
            return controller.processRequestAndForward((HttpServletRequest) request, (HttpServletResponse) response);
        } catch (Exception e) {
            // write out exception if error occurs
            // processing request
            log.error("Error processing request: " + e.toString(), e);
            RuntimeUtil.displayException(request, response, e);
        }

        return false;
    }
}
