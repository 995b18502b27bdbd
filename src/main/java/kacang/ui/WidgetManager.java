package kacang.ui;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import kacang.Application;
import kacang.services.security.SecurityService;
import kacang.services.security.User;
import kacang.stdui.Page;

import org.apache.commons.beanutils.BeanUtils;

/**
 * WidgetManager implements all the functionality for storing and looking up all Widgets.
 * In particular, all Widgets must be added to the WidgetManager.<br>
 * The Widget can then be looked up by an www template using a HashMap Widgets passed
 * through its context.
 */
public class WidgetManager implements Serializable {

    public static final String CONTEXT_PATH = "ContextPath";

    public static final String DEFAULT_TEMPLATE = "default";
    public static final String APPLICATION_KEY_TEMPLATE = "kacang.ui.template";
    public static final String SESSION_KEY_WIDGET_MANAGER = "WidgetManager";

    private User user;
    private Map widgetMap;
    private Map pageMap;
    private String template;
    private Map attributeMap;
    private Map wmMap;

    /**
     * Default constructor.
     */
    public WidgetManager() {
        widgetMap = new HashMap();
        pageMap = new HashMap();
        template = DEFAULT_TEMPLATE;
        attributeMap = new HashMap();
        // A read-only view for templates. It holds this manager, not a copy of widgetMap.
        wmMap = new WidgetManagerMap(this);
    }

    /**
     * Gets the widgetManager for the current user from the current thread.
     * The WidgetManager is uniquly identified by the current sessionID, so once
     * this method is called once for a particular session, the same WidgetManager
     * will be returned.
     * @return The widget manger, or null if there is no request for the current thread
     */
    public static WidgetManager getWidgetManager() {
        HttpServletRequest request = Application.getThreadRequest();
        if (request != null) {
            return getWidgetManager(request);
        } else {
            return null;
        }
    }

    /**
     * Gets the widgetManager for the supplied request, creating one and storing
     * it in the session if there is none yet.
     * @param request
     * @return The widget manager
     */
    public static WidgetManager getWidgetManager(HttpServletRequest request) {
        // Creates the session if needed, so every manager returned here is bound to a session.
        HttpSession session = request.getSession(true);
        WidgetManager wm = (WidgetManager) session.getAttribute(SESSION_KEY_WIDGET_MANAGER);
         
        if (wm == null) {
            wm = new WidgetManager();
            // Recorded once, when the manager is created. Later requests in the same session reuse
            // this value.
            wm.setAttribute(CONTEXT_PATH, request.getContextPath());

            Application application = Application.getInstance();
            
            // get the user from the request
            SecurityService security = (SecurityService) application.getService(SecurityService.class);
            // The user is fixed at creation; later changes need setUser.
            User user = security.getCurrentUser(request);
            wm.setUser(user);
            
            // get the chosen template
            String template = application.getProperty(APPLICATION_KEY_TEMPLATE);
            // A missing or blank property keeps DEFAULT_TEMPLATE.
            if (template != null && template.trim().length() > 0) {
                wm.setTemplate(template);
            }
            
            session.setAttribute(SESSION_KEY_WIDGET_MANAGER, wm);
        }

        return wm;
    }
    
    /**
     * Sets the widgetManager for the supplied request.
     * The WidgetManager is uniquly identified by the current sessionID, so once
     * this method is called once for a particular session, the same WidgetManager
     * will be returned.
     * @param request
     * @param wm
     */
    public static void setWidgetManager(HttpServletRequest request, WidgetManager wm) {
        HttpSession session = request.getSession(true);
        session.setAttribute(SESSION_KEY_WIDGET_MANAGER, wm);
    }

    /** gets a Widget by its absolute name. The absoluteName is a string of all
     * widget names separated by a dot from the top to the bottom of the widget tree<br>
     * @param absoluteName
     * @return Widget
     */
    public Widget getWidget(String absoluteName) {
        Widget widget = null;

        if (absoluteName == null) {
            return null;
        }

        // StringTokenizer skips empty tokens, so "page..form" and ".page.form" resolve like
        // "page.form". An empty string or a string of only dots gives null.
        StringTokenizer st = new StringTokenizer(absoluteName, Widget.SEPARATOR_WIDGET);
        if (!st.hasMoreTokens()) {
            return null;
        }

        String name = st.nextToken();

        // Only the first segment comes from widgetMap; the rest walk the child tree through
        // getChild.
        widget = (Widget) widgetMap.get(name);

        while (widget != null && st.hasMoreTokens()) {
            name = st.nextToken();
            widget = widget.getChild(name);
        }

        if (widget != null) {
            // Only the widget found is attached to this manager, not the ancestors walked through.
            widget.setWidgetManager(this);
        }

        return widget;
    }

    /**
     * Gets a Widget by url. This method first maps the supplied url to the name of
     * the corresponding page and then looks up the page by name. (in that order).
     * Returns null if either the url is not mapped or a Widget is not found for
     * that url.
     * @param url
     * @return The found Page
     */
    public Page getPage(String url) {
        String pageName = (String) pageMap.get(url);
        // An unmapped url gives a null name, and getWidget returns null for it.
        return (Page)this.getWidget(pageName);
    }

    /** add a Widget to the manager<br>
     * @param widget
     */
    public void addWidget(Widget widget) {
        // Keyed by the absolute name at this moment. getWidget reads only the first segment from
        // this map, so a widget is reachable this way only when added as a root.
        widgetMap.put(widget.getAbsoluteName(), widget);

        if (widget instanceof Page) {
            // Maps the page's url to its name. Another page with the same url replaces the
            // mapping.
            pageMap.put(((Page)widget).getUrl(), widget.getAbsoluteName());
        }
    }

    /** remove Widget from the manager<br>
     * @param widget
     */
    public void removeWidget(Widget widget) {
        if (widget == null) {
            return;
        }

        // Removal uses the current absolute name, so it must still match the key used in
        // addWidget.
        widgetMap.remove(widget.getAbsoluteName());

        if (widget instanceof Page) {
            pageMap.remove(((Page)widget).getUrl());
        }
    }

    /** Returns a reference to the User<br>
     * @return User
     */
    public User getUser() {
        return user;
    }

    /** set the user
     * @param user
     */
    public void setUser(User user) {
        this.user=user;
    }

    /**
     * Returns a Map through which Widgets can be looked up by absolute name
     * @return the Map of Widgets
     */
    public Map getWidgetMap() {
        return wmMap;
    }

    public Map getPageMap() {
        return pageMap;
    }

    /** returns the template used for Widgets<br>
     * @return String
     */
    public String getTemplate() {
        // After setTemplate(null), this falls back to DEFAULT_TEMPLATE.
        return template != null ? template : DEFAULT_TEMPLATE;
    }

    /**
     * Set the template used for widgets.
     * @param template the template
     */
    public void setTemplate(String template) {
        this.template = template;
    }

    /**
     * Sets an attribute on the WidgetManager.
     * @param key
     * @param value
     */
    public void setAttribute(String key, Object value) {
        attributeMap.put(key, value);
    }

    /**
     * Gets the specified attribute
     * @param key
     * @return
     */
    public Object getAttribute(String key) {
        return attributeMap.get(key);
    }

    /**
     * Removes an attribute from the WidgetManager
     * @param key
     */
    public void removeAttribute(String key) {
        attributeMap.remove(key);
    }

    /**
     * Sets the current list of attributes. The new attributes are merged with
     * the current set, and values of any keys already in the list are overwritten.
     * @param attributeMap
     */
    public void setAttributeMap(Map attributeMap) {
        this.attributeMap.putAll(attributeMap);
    }

    /**
     * Gets the current list of attributes
     * @return
     */
    public Map getAttributeMap() {
        return attributeMap;
    }

    /**
     * Sets the specified property on the supplied widget to the specified value.
     * @param widget
     * @param attribute
     * @param value
     * @throws Exception
     */
    protected void setProperty(Object widget, String attribute, Object value) throws Exception {
        BeanUtils.setProperty(widget, attribute, value);
    }

    /**
     * Simple map which wraps the widgetmanager, so that the WidgetManager can be
     * used from the www tags like the Map returned by WidgetManager.getWidgetMap()
     * 1. can only get value, cannot set value.
     * 2. cannot get the entrySet..because we do not keep track of all the entries in the map
     *    it calls the get(..) and querys the widgetManager only..
     * 3. The key is converted with toString(), since Widgets are searched by absolute names.
     */
    public static class WidgetManagerMap extends AbstractMap implements Serializable {

        private final WidgetManager widgetManager;

        public WidgetManagerMap(WidgetManager widgetManager) {
            this.widgetManager = widgetManager;
        }

        /**
         * Always empty, so the size() and containsKey of AbstractMap give 0 and false even when
         * get would find a widget.
         */
        public Set entrySet() {
            return new HashSet();
        }

        public Object get(Object o) {
            if (o == null) {
                return null;
            } else {
                // Any key works through toString, so a non-String key is looked up by its text.
                return widgetManager.getWidget(o.toString());
            }
        }

    }

}
