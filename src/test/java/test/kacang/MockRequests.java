/*
 * Builds servlet sessions, requests and responses as dynamic proxies whose handlers dispatch on
 * the method name and keep their state in plain maps. addPage loads a page's widgets into a
 * WidgetManager, and run then turns flat name/value pairs into a request through parameters and
 * newRequest, passes it through the controller, and calls the request listeners of one widget. A
 * session keeps its attributes across runs, so repeated run calls with one session replay a
 * sequence of requests. The static pages map is shared by all requests, and their dispatchers read
 * from it.
 */
package test.kacang;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import kacang.Application;
import kacang.runtime.HttpController;
import kacang.runtime.config.WidgetParser;
import kacang.ui.Forward;
import kacang.ui.Widget;
import kacang.ui.WidgetManager;

/**
 * Requests and sessions for the tests, built as proxies over maps.
 */
public class MockRequests {
    /**
     * The pages a request can include: each url with the request attributes it sets.
     */
    public static Map pages = new HashMap();

    /**
     * Maps each name of the pairs to its value, or to all its values when it comes again.
     */
    public static Map parameters(String[] pairs) {
        // A new map is built on each call; pairs is read as name, value, name, value, so an odd
        // length throws ArrayIndexOutOfBoundsException at the last name.
        Map map = new HashMap();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = map.get(pairs[i]);
            // The first value of a name is stored as a bare String, which getParameter in
            // newRequest returns unchanged.
            if (value == null) {
                map.put(pairs[i], pairs[i + 1]);
            }
            else {
                // A repeated name turns the entry into a String[] of all its values in order; for
                // example {"a","1","a","2","a","3"} gives a -> {"1","2"} and then a ->
                // {"1","2","3"}.
                List values = new ArrayList(Arrays.asList(value instanceof String[] ? (String[]) value : new String[] {(String) value}));
                values.add(pairs[i + 1]);
                map.put(pairs[i], values.toArray(new String[0]));
            }
        }
        return map;
    }

    /**
     * Parses a page's XML, a path under src/main/webapp, into the widget manager.
     */
    public static void addPage(WidgetManager wm, String path) throws Exception {
        // The classpath root becomes a directory, and the page path is resolved two folders above
        // it, so compiled classes must sit two levels below the project root.
        File classes = new File(URI.create(MockRequests.class.getResource("/").toExternalForm()));
        InputStream in = new FileInputStream(new File(classes, "../../src/main/webapp/" + path));
        WidgetParser parser = new WidgetParser();
        parser.setWidgetManager(wm);
        // The parser uses the widget manager set on it just before, and the widgets it returns are
        // registered only after the whole file has parsed.
        Widget[] widgets = parser.parseConfig(in);
        in.close();
        for (int i = 0; i < widgets.length; i++) {
            wm.addWidget(widgets[i]);
        }
    }

    /**
     * Runs a request of the session with the given parameter names and values through the
     * controller, then the request listeners of the widget to display, as its tag does.
     */
    public static Forward run(HttpSession session, String display, String[] parameters) throws Exception {
        // Parameters come from the flat name/value array, and the request has no cookies.
        HttpServletRequest request = newRequest(session, parameters(parameters), null);
        // The request is registered with Application for this thread before the controller runs,
        // and it stays set after run returns.
        Application.setThreadRequest(request);
        // The controller and the listeners each get a fresh response over a map that is then
        // dropped, so redirects, cookies and output are not kept; call newResponse directly to
        // inspect them.
        Forward forward = HttpController.getInstance().processRequest(request, newResponse(new HashMap()));
        // display names the widget whose listeners run, looked up in the widget manager found from
        // the request; the Forward returned comes from the controller and not from this call.
        HttpController.getInstance().invokeOnRequest(request, newResponse(new HashMap()), WidgetManager.getWidgetManager(request).getWidget(display));
        return forward;
    }

    public static HttpSession newSession() {
        // Attributes live only in this map, so they persist across every request built on the same
        // session object.
        final Map attributes = new HashMap();
        return (HttpSession) Proxy.newProxyInstance(MockRequests.class.getClassLoader(), new Class[] {HttpSession.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        String name = method.getName();
                        if (name.equals("getAttribute")) {
                            return attributes.get(args[0]);
                        }
                        else if (name.equals("setAttribute")) {
                            attributes.put(args[0], args[1]);
                        }
                        else if (name.equals("removeAttribute")) {
                            attributes.remove(args[0]);
                        }
                        else if (name.equals("getAttributeNames")) {
                            // A copy of the names is enumerated, so attributes can be removed
                            // while iterating.
                            return Collections.enumeration(new ArrayList(attributes.keySet()));
                        }
                        else if (name.equals("invalidate")) {
                            // invalidate only clears the attributes; the session stays usable and
                            // keeps its id.
                            attributes.clear();
                        }
                        else if (name.equals("getId")) {
                            // The id comes from the identity hash of the map, so it stays the same
                            // for one session and usually differs between sessions.
                            return "session" + System.identityHashCode(attributes);
                        }
                        // Every other method returns null, so calling one with a primitive return
                        // type, such as isNew, makes the proxy throw NullPointerException.
                        return null;
                    }
                });
    }

    /**
     * A response that keeps the url it is redirected to under "redirect", the cookies it adds
     * under their names, its type, length and error under the setters' names, its date headers
     * under theirs, and what is written under "body".
     */
    public static HttpServletResponse newResponse(final Map record) {
        return (HttpServletResponse) Proxy.newProxyInstance(MockRequests.class.getClassLoader(), new Class[] {HttpServletResponse.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        String name = method.getName();
                        // URLs are returned unchanged, so no session id is ever added to them.
                        if (name.equals("encodeRedirectURL") || name.equals("encodeURL")) {
                            return args[0];
                        }
                        else if (name.equals("sendRedirect")) {
                            // Only the latest redirect is kept.
                            record.put("redirect", args[0]);
                        }
                        else if (name.equals("addCookie")) {
                            Cookie cookie = (Cookie) args[0];
                            // A cookie whose name matches an earlier cookie or another key, such
                            // as "body", replaces that entry.
                            record.put(cookie.getName(), cookie);
                        }
                        else if (name.equals("setContentType") || name.equals("setContentLength") || name.equals("sendError")) {
                            record.put(name, args[0]);
                        }
                        else if (name.equals("setDateHeader")) {
                            // The header name is the key, and the value is the boxed long time.
                            record.put(args[0], args[1]);
                        }
                        else if (name.equals("getOutputStream")) {
                            // Each call starts a new buffer and replaces "body", so only the bytes
                            // written through the last stream obtained stay recorded.
                            final ByteArrayOutputStream body = new ByteArrayOutputStream();
                            record.put("body", body);
                            return new ServletOutputStream() {
                                public void write(int b) {
                                    // Only write(int) is defined, so the array forms of write fall
                                    // back to it one byte at a time.
                                    body.write(b);
                                }
                            };
                        }
                        // Other methods, such as setStatus or getWriter, do nothing and return
                        // null.
                        return null;
                    }
                });
    }

    /**
     * A request of the session with the given parameters (String or String[]) and cookies.
     */
    public static HttpServletRequest newRequest(final HttpSession session, final Map parameters, final Cookie[] cookies) {
        // Request attributes belong to this request object alone, unlike the session's, and page
        // includes also fill them.
        final Map attributes = new HashMap();
        return (HttpServletRequest) Proxy.newProxyInstance(MockRequests.class.getClassLoader(), new Class[] {HttpServletRequest.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        String name = method.getName();
                        if (name.equals("getSession")) {
                            return session;
                        }
                        else if (name.equals("getCookies")) {
                            return cookies;
                        }
                        else if (name.equals("getParameter")) {
                            Object value = parameters.get(args[0]);
                            // A multi-valued name gives its first value, and an absent name gives
                            // null.
                            return value instanceof String[] ? ((String[]) value)[0] : value;
                        }
                        else if (name.equals("getParameterValues")) {
                            Object value = parameters.get(args[0]);
                            // A single String is wrapped in a one-element array, an array is
                            // returned as it is, and an absent name gives null.
                            return value instanceof String ? new String[] {(String) value} : value;
                        }
                        else if (name.equals("getParameterMap")) {
                            // Returns the map itself, whose values may be String or String[].
                            return parameters;
                        }
                        else if (name.equals("getParameterNames")) {
                            return Collections.enumeration(parameters.keySet());
                        }
                        else if (name.equals("getAttribute")) {
                            return attributes.get(args[0]);
                        }
                        else if (name.equals("setAttribute")) {
                            attributes.put(args[0], args[1]);
                        }
                        else if (name.equals("removeAttribute")) {
                            attributes.remove(args[0]);
                        }
                        else if (name.equals("getContextPath")) {
                            return "";
                        }
                        else if (name.equals("getRequestDispatcher")) {
                            // The page is looked up once, by the given path in the static pages
                            // map, when the dispatcher is created.
                            final Map set = (Map) pages.get(args[0]);
                            return Proxy.newProxyInstance(MockRequests.class.getClassLoader(), new Class[] {RequestDispatcher.class},
                                    new InvocationHandler() {
                                        // Any dispatcher call, include and forward alike, copies
                                        // that page's attributes into the request; an unknown path
                                        // copies nothing.
                                        public Object invoke(Object dispatcher, Method include, Object[] includeArgs) {
                                            if (set != null) {
                                                attributes.putAll(set);
                                            }
                                            return null;
                                        }
                                    });
                        }
                        else if (name.equals("getRequestURI")) {
                            // These fixed values describe a plain HTTP request from the local
                            // machine to a page at the server root on port 8080.
                            return "/page.jsp";
                        }
                        else if (name.equals("getRequestURL")) {
                            return new StringBuffer("http://localhost:8080/page.jsp");
                        }
                        else if (name.equals("getRemoteAddr")) {
                            return "127.0.0.1";
                        }
                        else if (name.equals("getServerName")) {
                            return "localhost";
                        }
                        else if (name.equals("getServerPort")) {
                            // The int result is boxed because the proxy handler must return an
                            // object.
                            return new Integer(8080);
                        }
                        else if (name.equals("isSecure")) {
                            return Boolean.FALSE;
                        }
                        // Headers, method, locale and the rest give null, and any call with a
                        // primitive result, such as getContentLength, throws.
                        return null;
                    }
                });
    }
}
