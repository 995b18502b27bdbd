package kacang;

import java.io.File;
import java.net.URI;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import kacang.model.Module;
import kacang.runtime.config.Configuration;
import kacang.services.Service;
import kacang.services.security.User;
import kacang.ui.Widget;
import kacang.ui.WidgetManager;
import kacang.util.Log;

import org.apache.commons.collections.SequencedHashMap;

/**
 * The entry point for getting any objects and classes
 * associated with this app. This class is a singleton.
 */
public class Application {
    /**
     * Shared instance, created on the first getInstance call unless setInstance supplied one
     * first.
     */
    private static Application application;
    /**
     * Per-thread overrides. While set, getLocale, getResourceBundle and getResourceBundleName
     * return them instead of the application-wide fields. A value stays on its thread until reset.
     */
    private static ThreadLocal requestThreadLocal = new ThreadLocal();
    private static ThreadLocal localeThreadLocal = new ThreadLocal();
    private static ThreadLocal bundleThreadLocal = new ThreadLocal();
    private static ThreadLocal bundleNameThreadLocal = new ThreadLocal();
    /**
     * Shared empty argument array. getMessage skips MessageFormat when the array has length zero.
     */
    private final  static Object[] emptyArray = new Object[] {};

    /**
     * Insertion-ordered, so iteration follows the order services were added. Keys are the concrete
     * runtime class, so a lookup by interface or superclass finds nothing, and a second service of
     * the same class replaces the first.
     */
    private Map serviceMap = new SequencedHashMap();
    private Map moduleMap = new SequencedHashMap();
    private Map permissionsMap = new SequencedHashMap();
    /**
     * TreeMap keyed by Integer order, so menu items iterate in ascending order.
     */
    private Map applicationMenu = new TreeMap();
    private Properties properties = new Properties();
    private Locale locale = Locale.getDefault();
    private String resourceBundleName;
    private ResourceBundle resourceBundle;
    private String contentType;
    private String characterEncoding;
    private Log log = Log.getLog(getClass());
    private String applicationRealPath;

    /**
     * Returns the Application instance for this virtual machine.
     */
    public static synchronized Application getInstance() {
        if (application == null) {
            application = newInstance();
        }

        return application;
    }

    /**
     * Returns a new Application instance.
     */
    public static Application newInstance() {
        Application app = new Application();
        // When configuration gives no context path, it is derived from where widget.properties
        // sits on the classpath, three directories up. For example,
        // /app/WEB-INF/classes/widget.properties gives /app. If widget.properties is not on the
        // classpath, getResource returns null and this throws NullPointerException.
        app.applicationRealPath = Configuration.getContextRealPath();
        if (app.applicationRealPath == null) {
            String widgetPropPath = Application.class.getResource("/widget.properties").toExternalForm();
            File widgetPropFile = new File(URI.create(widgetPropPath));
            File contextRootDir = widgetPropFile.getParentFile().getParentFile().getParentFile();
            app.applicationRealPath = contextRootDir.getAbsolutePath();
        }
        Log.getLog(Application.class).debug("Application context real path: " + app.applicationRealPath);
        return app;
    }

    /**
     * Sets the application instance for this virtual machine.
     */
    public static void setInstance(Application app) {
        application = app;
    }

    /**
     * Sets locale specific information for this thread. This is used
     * to display locale sensitive messages etc.
     */
    public static void setThreadLocale(Locale locale, String bundleName, ResourceBundle bundle) {
        // A null argument makes the matching getter fall back to the application-wide value.
        localeThreadLocal.set(locale);
        bundleThreadLocal.set(bundle);
        bundleNameThreadLocal.set(bundleName);
    }

    /**
     * Unsets locale specific information for this thread set by setThreadLocale.
     */
    public static void resetThreadLocale() {
        // Nulls make every getter fall back to the application-wide locale and bundle.
        localeThreadLocal.set(null);
        bundleThreadLocal.set(null);
        bundleNameThreadLocal.set(null);
    }

    /**
     * Set the request for this thread.
     */
    public static void setThreadRequest(HttpServletRequest request) {
        requestThreadLocal.set(request);
    }

    /**
     * Get the request for this thread.
     */
    public static HttpServletRequest getThreadRequest() {
        return (HttpServletRequest) requestThreadLocal.get();
    }

    /**
     * Reset the request for this thread.
     */
    public static void resetThreadRequest() {
        requestThreadLocal.set(null);
    }

    /**
     * The is a singleton class.
     */
    private Application() {
    }

    /**
     * Gets the service object of a particular class.
     * @param serviceClass  The service class to retrieve.
     * @return              The service object corresponding to the requested
     *                      service class.
     */
    public Service getService(Class serviceClass) {
        // Returns null, after logging an error, when no service of exactly this class was added.
        Service service = (Service) serviceMap.get(serviceClass);
        if (service == null) {
            log.error("Service " + serviceClass +
                      " not available");
        }
        return service;
    }

    /**
     * Adds a service object to the application.
     * @param service   The service to add.
     */
    public void addService(Service service) {
        // A service is found only by its own class, not by an interface it implements.
        serviceMap.put(service.getClass(), service);
    }

    /**
     * Gets the service map.
     * @return  A service map object where the key is the service
     *          class and the value is the service object.
     */
    public Map getServiceMap() {
        // Returns a shallow copy, so adding or removing entries there does not change the
        // application.
        return new SequencedHashMap(serviceMap);
    }

    /*
     * Sets the service map.
     * @param serviceMap    The service map object where the key is the service
     *                      class and the value is the service object.
     */
    public void setServiceMap(Map serviceMap) {
        // The given map is used directly from now on, not copied.
        this.serviceMap = serviceMap;
    }

    /**
     * Gets the module object of a particular class.
     * @param moduleClass   The module class to retrieve.
     * @return              The module object corresponding to the requested
     *                      module class.
     */
    public Module getModule(Class moduleClass) {
        // Returns null, after logging an error, when absent.
        Module module = (Module) moduleMap.get(moduleClass);
        if (module == null) {
            log.error("Module " + moduleClass +
                      " not available");
        }
        return module;
    }

    /**
     * Adds a module to the application.
     * @param module    The module object to add.
     */
    public void addModule(Module module) {
        moduleMap.put(module.getClass(), module);
    }

    /**
     * Gets the module map.
     * @return  A module map object where the key is the module
     *          class and the value is the module object.
     */
    public Map getModuleMap() {
        // Shallow copy, as with getServiceMap.
        return new SequencedHashMap(moduleMap);
    }

    /**
     * Sets the module map.
     * @param moduleMap     The module map object where the key is the module
     *                      class and the value is the module object.
     */
    public void setModuleMap(Map moduleMap) {
        this.moduleMap = moduleMap;
    }

    /**
     * Gets the permission map.
     * @return  A permissions map object where the key is the
     *          permission and the value is a list of module object.
     */
    public Map getPermissionsMap() {
        return new SequencedHashMap(permissionsMap);
    }

    /**
     * Sets the permissions map.
     * @param key   The permission.
     * @param value The list of module which this permission belongs to.
     */
    public void setPermissionsMap(String key, Collection value) {
        // Adds or replaces a single entry rather than replacing the whole map.
        permissionsMap.put(key, value);
    }

    /**
     * Gets the resource bundle name, which is the application-wide resource file base name.
     * @return  The resource bundle name.
     */
    public String getResourceBundleName() {
        String threadBundleName = (String)bundleNameThreadLocal.get();
        return threadBundleName != null ? threadBundleName : resourceBundleName;
    }

    /**
     * Sets the resource bundle name, which is the application-wide resource file base name.
     * @param resourceBundleName    The resource bundle name.
     */
    public void setResourceBundleName(String resourceBundleName) {
        this.resourceBundleName = resourceBundleName;
    }

    /**
     * Gets the resource bundle, which provides application-wide access to resource messages
     * in a locale-sensitive manner.
     * @return  The resource bundle.
     */
    public ResourceBundle getResourceBundle() {
        ResourceBundle threadBundle = (ResourceBundle) bundleThreadLocal.get();
        return threadBundle != null ? threadBundle : resourceBundle;
    }

    /**
     * Sets the resource bundle, which provides application-wide access to resource messages
     * in a locale-sensitive manner.
     *
     * @param resourceBundle    The resource bundle.
     */
    public void setResourceBundle(ResourceBundle resourceBundle) {
        this.resourceBundle = resourceBundle;
    }

    /**
     * Gets the locale used in this application.
     * @return  The locale object.
     */
    public Locale getLocale() {
        Locale threadLocale = (Locale) localeThreadLocal.get();
        return threadLocale != null ? threadLocale : locale;
    }

    /**
     * Sets the locale used in this application.
     * @param locale    The locale object to set.
     */
    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * Gets the application properties.
     * @return  A properties object.
     */
    public Properties getProperties() {
        // Returns the live object, so changes through it affect the whole application.
        return properties;
    }

    /**
     * Sets the application properties.
     * @param properties    The properties object.
     */
    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    /**
     * Gets the application property given a key.
     * @param property  The key to the application property to retrieve.
     * @return          The corresponding property value.
     */
    public String getProperty(String property) {
        return getProperties().getProperty(property);
    }

    /**
     * Sets the application property.
     * @param property  The application property key.
     * @param value     The value of the application property.
     */
    public void setProperty(String property, String value) {
        getProperties().setProperty(property, value);
    }

    /**
     * Gets the main menu of a running application.
     * @return  The main menu in a treemap object from which the
     *          key is the order of the menu item to display and
     *          the value is the link of the menu item.
     */
    public Map getApplicationMenu() {
        // Returns the live map, unlike the service and module getters.
        return applicationMenu;
    }

    /**
     * Sets the main menu of a running application.
     * @param applicationMenu   The main menu in a treemap object from which the
     *                          key is the order of the menu item to display and
     *                          the value is the link of the menu item.
     */
    public void setApplicationMenu(Map applicationMenu) {
        this.applicationMenu = applicationMenu;
    }

    /**
     * Adds a menu item to the main menu of the application given
     * its order and link.
     * @param order The order of the menu in the main menu listing.
     * @param url   The link of the menu item.
     */
    public void setApplicationMenu(int order, String url) {
        // An existing item with the same order is replaced.
        applicationMenu.put(new Integer(order), url);
    }

    /**
     * Gets the Content-Type header for HTTP responses.
     * @return  The Content-Type header.
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * Sets the Content-Type header for HTTP responses.
     * @param contentType
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getCharacterEncoding() {
        return characterEncoding;
    }

    public void setCharacterEncoding(String characterEncoding) {
        this.characterEncoding = characterEncoding;
    }

    /**
     * Get the real path of the application context.
     * @return  The real path of the application context
     */
     public String getApplicationRealPath() {
        return applicationRealPath;
    }

    /**
     * Gets the message corresponding to the key in the default
     * resource bundle.
     * @param   key the key for the desired string
     * @return the string for the key
     */
    public String getMessage(String key) {
        // Passes "" as the default, so a missing key yields an empty string.
        return getMessage(key, "", emptyArray);
    }

    /**
     * Gets the message corresponding to the key in the default
     * resource bundle with the values of the Object array replacing
     * the variables in the message.
     * @param   key the key for the desired string
     * @param   args an array of objects to be inserted into the string
     * @return the string for the key
     */
    public String getMessage(String key, Object[] args) {
        return getMessage(key, "", args);
    }

    /**
     * Gets the message corresponding to the key in the default
     * resource bundle. If the key doesnt have a string associated
     * with it in the resource bundle, the default string will
     * be returned.
     * @param   key the key for the desired string
     * @param   defaultMessage the default string to return if the key is not found
     * @return the string for the key
     */
    public String getMessage(String key, String defaultMessage) {
        return getMessage(key, defaultMessage, emptyArray);
    }
    
    /**
     * Gets the message corresponding to the key in the default
     * resource bundle. If the key doesnt have a string associated
     * with it in the resource bundle, the default string will
     * be returned. Replacing variables in the resource string
     * with the values in the Object[] array.
     * @param   key the key for the desired string
     * @param   defaultMessage the default string to return if the key is not found
     * @param   args an array of objects to be inserted into the string
     * @return the string for the key
     */
    public String getMessage(String key, String defaultMessage, Object[] args) {
        String message = null;
        try {
            try {
                // If no bundle is set, this throws NullPointerException, and the outer catch
                // returns defaultMessage.
                message = getResourceBundle().getString(key);
            }
            catch (MissingResourceException e) {
                // The default is still formatted below when args are given.
                message = defaultMessage;
            }

            // Formatting runs only when arguments exist, so messages read without args keep quotes
            // and braces literally. Example: "Total {0}" with {"5"} gives "Total 5".
            if (args != null && args.length > 0) {
                message = MessageFormat.format(message, args);
            }
        }
        catch (Exception e) {
            // catching a generic exception here just in case of a method
            // call on a non-existing object
            message = defaultMessage;
        }

        return message;
    }

    /**
     * Gets the widget with the corresponding absolute name.
     * @param request       The current request.
     * @param absoluteName  The absolute name of the widget.
     * @return  A widget object.
     */
    public Widget getWidget(HttpServletRequest request, String absoluteName) {
        WidgetManager wm = WidgetManager.getWidgetManager(request);
        return wm.getWidget(absoluteName);
    }

    /**
     * Gets the current logged in user.
     * @return A user object.
     */
    public User getCurrentUser() {
        // Null when no request is bound to this thread, as outside request handling.
        HttpServletRequest request = getThreadRequest();
        if (request != null) {
            WidgetManager wm = WidgetManager.getWidgetManager(request);
            return wm.getUser();
        }
        return null;
    }

}
