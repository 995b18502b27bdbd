package kacang.runtime;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kacang.Application;
import kacang.stdui.Form;
import kacang.stdui.FormField;
import kacang.stdui.Page;
import kacang.ui.Event;
import kacang.ui.Forward;
import kacang.ui.Widget;
import kacang.ui.WidgetManager;
import kacang.util.Log;

/**
 * Controller for web applications.
 */

public class HttpController {
    /**
     * Request key to retrieve the WidgetManager.
     */
    public final static String REQUEST_KEY_WIDGET_MANAGER = "wm";

    /**
     * Request key to retrieve the widget map.
     */
    public final static String REQUEST_KEY_WIDGET_MAP = "widgets";

    /**
     * Request key to retrieve the Forward object.
     */
    public final static String REQUEST_KEY_FORWARD = "forward";
    
    /**
     * Request key to store the list of widgets which onRequest has called as Set.
     */
    public final static String REQUEST_KEY_ONREQUEST_INVOKED = "HttpController.OnRequest";
    
    /**
     * Request key to store the list of widgets which actionPerformed has been invoked.
     */
    public final static String REQUEST_KEY_ACTIONPERFORMED_INVOKED = "HttpController.ActionPerformed";
    
    /**
     * If any events take longer than this amount of time (in ms),
     * then the event data will be logged with priority DEBUG.
     */
    public final static String PROPERTY_SLOW_EVENT_LOG_THRESHOLD = "kacang.runtime.slowEventLogThreshold";

    /**
     * Sixty seconds: 1000 ms times 60 gives 60000 ms.
     */
    public final static long DEFAULT_SLOW_EVENT_LOG_THRESHOLD = 1000L * 60;

    private Log log = Log.getLog(getClass());

    private static HttpController controller;

    /**
     * Created on the first call; every later call returns that same instance.
     */
    public static synchronized HttpController getInstance() {
        if (controller == null) {
            controller = new HttpController();
        }
        return controller;
    }

    public static String parseWidgetName(ServletRequest request) {
        String widgetName = request.getParameter("cn");
        return widgetName;
    }

    public static String parseEventType(ServletRequest request) {
        String eventType = request.getParameter("et");
        return eventType;
    }

    private long slowEvent;

    /**
     * Constructor to prevent direct instantiation.
     * Use <code>getInstance()</code> instead.
     */
    protected HttpController() {
        try {
            // A missing property makes Long.parseLong fail on null. That, a non-numeric value, or
            // any other failure falls back to the one-minute default.
            slowEvent = Long.parseLong(
                    Application.getInstance().getProperty(PROPERTY_SLOW_EVENT_LOG_THRESHOLD));
        }
        catch (Exception e) {
            slowEvent = DEFAULT_SLOW_EVENT_LOG_THRESHOLD;
        }
    }

    /**
     * Returns true only when a redirect was sent. Returns false after a dispatch forward, and also
     * when nothing was forwarded.
     */
    public boolean processRequestAndForward(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
         // convert request to event
        Forward forward = processRequest(request, response);

        // cache data to request
        WidgetManager wm = WidgetManager.getWidgetManager(request);
        // Exposed under the same "wm" and "widgets" keys RenderManager reads, so the JSPs rendered
        // after the forward reuse these values.
        request.setAttribute(REQUEST_KEY_WIDGET_MANAGER, wm);
        request.setAttribute(REQUEST_KEY_WIDGET_MAP, wm.getWidgetMap());
        if (forward != null) {
            request.setAttribute(REQUEST_KEY_FORWARD, forward);
        }
        else {
            // JSPs always find a non-null Forward under "forward", even though performForwarding
            // below still receives null and does nothing.
            request.setAttribute(REQUEST_KEY_FORWARD, new Forward());
        }
        WidgetManager.setWidgetManager(request, wm);

        // perform forwarding
        return performForwarding(request, response, forward);
    }

    /**
     *
     * Called to process the request from the servlet.
     * 
     * @param request ServletRequest
     * @param response ServeletResponse
     * @return Forward for the request.
     */
    public Forward processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // get application manager
        Application application = getApplicationManager(request);

        // convert request into event
        Event event = parseRequest(application, request, response);

        // prevent multiple action executions
        String actionPerformed = (String) request.getAttribute(REQUEST_KEY_ACTIONPERFORMED_INVOKED);
        // If this widget's action already ran within this same request, the Forward cached under
        // "forward" is returned without calling actionPerformed again. That value may be null when
        // processRequestAndForward has not yet stored one.
        if (event != null && event.getWidget() != null) {
            if (actionPerformed != null && actionPerformed.equals(event.getWidget().getAbsoluteName())) {
                Forward fwd = (Forward) request.getAttribute(REQUEST_KEY_FORWARD);
                return fwd;
            }
        }

        // get page
        Page page = getCurrentPage(application, request);

        // No page is registered for this servlet path; onStart and onFinish are skipped but the
        // widget event still runs.
        if (page != null) {
            // execute onStart on page
            page.onStart(event);
        }

        // process the widget's action
        Forward forward = processEvent(application, event);

        if (page != null) {
            // execute onFinish on page
            page.onFinish(event);
        }

        // store requested widget (prevent multiple actions)
        if (event.getWidget() != null) {
            // Recorded only after the action and onFinish complete, so a later processRequest call
            // on the same request short-circuits above.
            request.setAttribute(REQUEST_KEY_ACTIONPERFORMED_INVOKED, event.getWidget().getAbsoluteName());
        }

        return forward;
    }
    /**
     * Gets the ApplicationManager associated with the request.
     * Override this method if you wish to use a
     * different method to get the ApplicationManager.
     *
     */
    protected Application getApplicationManager(HttpServletRequest request) {
        return Application.getInstance();
    }
     
    /**
     * Converts the HttpServletRequest into an Event.
     *
     * Override this method to change how requests are converted.
     *
     * @param application ApplicationManager to link to event.
     * @param response
     * @param request HttpServletRequest
     * @return Event that can be executed.
     */
    protected Event parseRequest(Application application, HttpServletRequest request, HttpServletResponse response) {
        String eventType = parseEventType(request);
        String widgetName = parseWidgetName(request);
        WidgetManager wm = WidgetManager.getWidgetManager(request);
        // The Event is built even if no widget matches the "cn" parameter; processEvent then
        // returns null.
        Widget widget = wm.getWidget(widgetName);
        Event event = new Event(application, widget, eventType, request, response);
        return event;
    }

    /**
     * Gets the current page object associated with the request.
     */
    protected Page getCurrentPage(Application application, HttpServletRequest request) {
        // Pages are looked up by servlet path, not by the full request URI.
        String url = request.getServletPath();

        WidgetManager cm = WidgetManager.getWidgetManager(request);
        Page page = cm.getPage(url);
        return page;
    }

    /**
     * Processes the event by locating the Widget that should handle it, and sends the event to the Widget.
     *
     * @param application ApplicationManager to execute event in.
     * @param event Event to execute.
     * @return Forward instance that the Controller should forward to.
     */
    protected Forward processEvent(Application application, Event event) {
        // Only actionPerformed and forward-name mapping are timed; page onStart and onFinish are
        // outside this measurement.
        long startTime = System.currentTimeMillis();

        Widget widget = event.getWidget();

        // execute the widget
        Forward forward = (widget != null ? widget.actionPerformed(event) : null);

        // if returned forward only contains a name, retrieve the forward from the widget
        if (forward != null && widget != null) {
            // A Forward carrying only a name is resolved through the widget's own mappings. If no
            // mapping exists, the name-only Forward is kept, and performForwarding then does
            // nothing because its URL is null.
            if (forward.getUrl() == null && forward.getName() != null) {
                Forward mappedForward = widget.getForward(forward.getName());
                if (mappedForward != null) {
                    forward = mappedForward;
                }
            }
        }

        // the if event resulted in a long processing time, log it
        // - get time taken to process event
        long end = System.currentTimeMillis();
        long elapsedTime = (end - startTime);

        // The threshold is inclusive, and events without a widget are never logged. The line is
        // tab-separated: URI plus query, elapsed ms, free/max heap bytes, widget absolute name,
        // and event type or "NA".
        if (widget != null && elapsedTime >= slowEvent) {
            // the request took a long time to process: log this!
            HttpServletRequest request = event.getRequest();
            String requestURL = request.getRequestURI();
            if (request.getQueryString() != null) {
                requestURL += "?" + request.getQueryString();
            }
            long freeMemory = Runtime.getRuntime().freeMemory();
            long maxMemory = Runtime.getRuntime().maxMemory();
            String widgetName = widget.getAbsoluteName();
            String eventType = (event.getType() != null ? event.getType() : "NA");

            log.debug(
                      "EVENT:\t" + requestURL + "\t"
                    + elapsedTime + "ms\t"
                    + freeMemory + "/" + maxMemory + "\t"
                    + widgetName + "\t" + eventType);
        }

        // link the forward to the current widget
        if (forward != null && widget != null) {
            // Tags the returned Forward, including one taken from the widget's mappings, with the
            // absolute name of the widget that produced it.
            forward.setWidgetName(widget.getAbsoluteName());
        }

        return forward;
    }

    /**
     * Forward users to the appropriate file.
     * You can override this method to implement custom forwarding.
     *
     * @return <code>true</code> if a redirect was sent, or <code>false</code> otherwise.
     */
    public boolean performForwarding(HttpServletRequest request, HttpServletResponse response, Forward forward) {
        // A null Forward or a null URL sends nothing and returns false.
        if (forward != null) {
            String url = forward.getUrl();
            if (url != null) {
                try {
                    if (forward.isRedirect()) {
                        // sendRedirect if redirecting is turned on.
                        // the page contents are not sent, and the current request is lost.
                        String encodedUrl = response.encodeRedirectURL(forward.getUrl());
                        // encodeRedirectURL may append the session id when the container uses URL
                        // rewriting.
                        response.sendRedirect(encodedUrl);
                        return true;
                    }
                    else {
                        // forward the request/response
                        setContentType(response);
                        request.getRequestDispatcher(forward.getUrl()).forward(request, response);
                        return false;
                    }
                }
                catch (Exception e) {
                    // Failures are logged and reported as false, not rethrown.
                    log.error("Error in forwarding: " + e.getMessage(), e);
                }
            }
        }
        return false;
    }

    /**
     * Called as a post-processing method after the event has been processed.
     * This method is separate from the action method so that the widget tree can be
     * walked down after the event has been executed (i.e. so loadData and other methods can pick up any updated data).
     */
    public void invokeOnRequest(HttpServletRequest request, HttpServletResponse response, Widget widget) {
        try {
            String widgetName = parseWidgetName(request);
            
            Application application = Application.getInstance();
            // A single "request" event with no widget is shared by every widget visited in this
            // walk.
            Event evt = new Event(application, null, "request", request, response);

            // The set of absolute names that already received onRequest in this request. It is
            // created only on the first call and then shared through the request by all recursive
            // calls.
            Collection onRequestInvoked = (Collection)request.getAttribute(REQUEST_KEY_ONREQUEST_INVOKED);

            if (onRequestInvoked == null) {
                onRequestInvoked = new HashSet();
            }

            boolean invoke = true;
            // The event target is skipped because its actionPerformed already handled this
            // request. A widget already visited is skipped so onRequest runs at most once per
            // widget per request.
            if (onRequestInvoked.contains(widget.getAbsoluteName()) || widget.getAbsoluteName().equals(widgetName)) {
                invoke = false;
            } else if (widget instanceof FormField) {
                //If this form field's root form is the event target, its onRequest should NOT be called
                FormField ff = (FormField)widget;
                Form rootForm = ff.getRootForm();
                if (rootForm != null) {
                   //Form action is target. Continue sending onRequest to its children by skipping onRequest
                   if (rootForm.getAbsoluteName().equals(widgetName)) {
                        invoke = false;   
                   }
                }
            } else if (widget instanceof Form) {
                Form ff = (Form)widget;
                Form rootForm = ff.getRootForm();
                if (rootForm != null) {
                   //Form action is target. Continue sending onRequest to its children by skipping onRequest
                   if (rootForm.getAbsoluteName().equals(widgetName)) {
                        invoke = false;   
                   }
                }
            }
            
            if (invoke) {
                widget.onRequest(evt);
                onRequestInvoked.add(widget.getAbsoluteName());
            }
            
            
            // Stored before recursing so that children see and extend the same set.
            request.setAttribute(REQUEST_KEY_ONREQUEST_INVOKED, onRequestInvoked);
            
            // process children
            Collection children = widget.getChildren();
            Iterator i = children.iterator();
            Widget tmp;
            while (i.hasNext()) {
                tmp = (Widget)i.next();
                // Depth-first. Children of a skipped widget are still visited. A failure inside a
                // child is caught in that child's call, so its remaining siblings still run.
                invokeOnRequest(request, response, tmp);
            }

            WidgetManager wm = WidgetManager.getWidgetManager(request);
            WidgetManager.setWidgetManager(request, wm);

        }
        catch (Exception e) {
            String absoluteName = (widget != null ? widget.getAbsoluteName() : null);
            log.error("Error invoking onRequest on " + absoluteName + ": " + e.toString(), e);
        }
    }

    protected void setContentType(HttpServletResponse response) {
        Application application = Application.getInstance();
        String contentType = application.getContentType();
        if (contentType != null) {
            response.setContentType(contentType);
        } else {
            // Used whenever the application defines no content type.
            response.setContentType("text/html;charset=UTF-8");
        }
    }

}
