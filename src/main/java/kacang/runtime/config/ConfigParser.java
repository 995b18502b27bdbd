/*
 * Reads the framework's XML configuration streams into live objects. processDataSources builds
 * pooled DBCP data sources and registers them with the DataSourceFactory singleton.
 * processApplication fills the object from Application.getInstance() with locale, encoding,
 * resource bundle, services, modules, menu items and properties. Both entry points parse with the
 * DocumentBuilder made in the constructor and walk the root element's direct children by node
 * name, so whitespace text nodes and unknown elements are skipped. parseModule creates each module
 * or service by reflection and looks its data source up by id, so data source streams must be
 * processed before the application streams that refer to them.
 */
package kacang.runtime.config;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import kacang.Application;
import kacang.model.Dao;
import kacang.model.DataSourceDao;
import kacang.model.DataSourceFactory;
import kacang.model.Module;
import kacang.services.Service;
import kacang.util.Log;

import org.apache.commons.dbcp.BasicDataSource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML Configuration Parser, used for parsing the configuration files
 * and validating the data.
 */
public class ConfigParser
{
    Log log = Log.getLog(getClass());
    /**
     * The factory is configured in the constructor before db is built from it, so its features
     * must be set before newDocumentBuilder is called.
     */
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    /**
     * Stays null if the builder cannot be created; each process method then fails inside its try
     * block and reports a ConfigException.
     */
    DocumentBuilder db;

    public ConfigParser()
            {
        // Comment nodes are left out of the DOM, so getFirstChild on an element reaches its text
        // rather than a leading comment.
        dbf.setIgnoringComments(true);
        // This flag only takes effect when a DTD or schema marks whitespace as ignorable;
        // otherwise whitespace text nodes remain, which is why every loop below matches children
        // by name.
        dbf.setIgnoringElementContentWhitespace(true);
        try {
            // do not resolve external entities while parsing configuration files
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setExpandEntityReferences(false);
        } catch (ParserConfigurationException e) {
            // The failure is only logged and construction continues with a builder made from the
            // factory as it stands.
            log.warn("Unable to disable external entities: " + e.toString());
        }
        try {
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            // The error is logged rather than thrown, so the constructor always returns.
            log.error("Error creating document builder", e);
        }
    }

    /**
     * Process the datasources in a config file
     * @param configIn file stream to the configuation file
     * @exception ConfigException Thrown for a fatal parsing error
     */
    public void processDataSources(InputStream configIn) throws ConfigException
    {
        try
        {
            log.debug("Datasource initialization commencing");

            // The ConfigException thrown here is caught by the outer catch below and rethrown as a
            // new ConfigException carrying its toString text.
            if (configIn == null) {
                throw new ConfigException("Datasource configuration file unavailable");
            }

            // build the xml config document
            log.debug("Loading XML configuration file");
            Document doc = db.parse(configIn);
            Node n = doc.getDocumentElement();

            // process datasources
            log.debug("Processing datasources");
            NodeList nl = n.getChildNodes();
            DataSourceFactory factory = DataSourceFactory.getInstance();
            // Only direct children of the root are examined; a datasource element nested deeper is
            // ignored.
            for (int c=0; c<nl.getLength(); c++)
            {
                if (nl.item(c).getNodeName().equals("datasource"))
                {
                    try {
                        // Each datasource is built and registered in its own try, so one bad
                        // entry, such as one with no id, is logged and the remaining entries are
                        // still processed.
                        DataSource dataSource = parseDataSource(nl.item(c));
                        // The id is read again here because parseDataSource only checks that it
                        // exists.
                        String dataSourceId = getNodeAttribute(nl.item(c), "id");
                        factory.addDataSource(dataSourceId, dataSource);
                        log.debug("DataSource "+dataSourceId+" created");
                    } catch (Exception de) {
                        log.error("Error creating datasource: "+de.toString());
                    }
                }
            }

            log.debug("Datasource initialization complete");
        } catch (Exception e)
                {
            log.error("Error processing datasources: "+e.toString(), e);
            // The stack trace is logged above; the thrown exception keeps only the message text.
            throw new ConfigException(e.toString());
        }
    }

    /**
     * Process the application config in a config file
     * @param configIn file stream to the configuation file
     * @exception ConfigException Thrown for a fatal parsing error
     */
    public void processApplication(InputStream configIn) throws ConfigException
    {
        try
        {
            log.debug("kacang-config initialization commencing");

            if (configIn == null) {
                throw new ConfigException("kacang-config configuration file unavailable");
            }

            // build the xml config document
            log.debug("Loading XML configuration file");
            Document doc = db.parse(configIn);
            Element e = doc.getDocumentElement();

            // process application element
            log.debug("Processing Application");
            // parseApplication fills in and returns the object obtained from
            // Application.getInstance(), which is stored back as the instance here.
            Application application = parseApplication(e);
            Application.setInstance(application);

            log.debug("kacang-config initialization complete");
        } catch (Exception e)
                {
            log.error("Error processing application: "+e.toString(), e);
            throw new ConfigException(e.toString());
        }
    }

    /**
     * Builds a BasicDataSource from a datasource element's children; the id attribute must be
     * present or a ConfigException is thrown, though its value is not used here. driver, url and
     * user are passed through even when absent, and optional settings are applied only when their
     * element appears, leaving the pool's defaults otherwise.
     */
    public DataSource parseDataSource(Node n) throws ConfigException
    {
        String driver = null;
        String url = null;
        String user = null;
        String password = null;
        String maxConnections = null;
        String validationQuery = null;
        String testOnBorrow = null;
        String testOnReturn = null;
        String testWhileIdle = null;

        // get the datasource ID attribute
        NamedNodeMap nnm = n.getAttributes();
        // child is reused below as the loop variable for the parameter elements.
        Node child = nnm.getNamedItem("id");

        if (child == null) {
            throw new ConfigException("Datasource ID missing");
        }

        // parse datasource params
        NodeList nl = n.getChildNodes();
        // When a parameter element appears more than once the last one wins; an empty element
        // yields null and counts as absent.
        for (int c=0; c<nl.getLength(); c++)
        {
            child = nl.item(c);
            if (child.getNodeName().equals("driver")) { driver = getFirstChildValue(child); }
            else if (child.getNodeName().equals("url")) { url = getFirstChildValue(child); }
            else if (child.getNodeName().equals("user")) { user = getFirstChildValue(child); }
            else if (child.getNodeName().equals("password")) { password = getFirstChildValue(child); }
            else if (child.getNodeName().equals("max-connections")) { maxConnections = getFirstChildValue(child); }
            else if (child.getNodeName().equals("validation-query")) { validationQuery = getFirstChildValue(child); }
            else if (child.getNodeName().equals("test-on-borrow")) { testOnBorrow = getFirstChildValue(child); }
            else if (child.getNodeName().equals("test-on-return")) { testOnReturn = getFirstChildValue(child); }
            else if (child.getNodeName().equals("test-while-idle")) { testWhileIdle = getFirstChildValue(child); }
        }

        // Create the dataSource
        BasicDataSource dataSource = new BasicDataSource();
        dataSource.setDriverClassName(driver);
        dataSource.setUrl(url);
        dataSource.setUsername(user);
        if (password == null)
        {
            // A missing password element becomes an empty password rather than null.
            password = "";
        }
        dataSource.setPassword(password);

        // Set the optional params
        if (maxConnections != null)
        {
            try
            {
                // A non-numeric value such as "ten" throws NumberFormatException, which is
                // swallowed so the pool keeps its default maximum.
                dataSource.setMaxActive(Integer.parseInt(maxConnections));
            }
            catch (Exception e)
            {
                // invalid value, keep the default
            }
        }

        if (validationQuery != null)
        {
            dataSource.setValidationQuery(validationQuery);
        }

        if (testOnBorrow != null)
        {
            // Boolean.valueOf is true only for "true" in any letter case, so "yes" or "1" turns
            // the test off rather than failing.
            dataSource.setTestOnBorrow(Boolean.valueOf(testOnBorrow).booleanValue());
        }

        if (testOnReturn != null)
        {
            dataSource.setTestOnReturn(Boolean.valueOf(testOnReturn).booleanValue());
        }

        if (testWhileIdle != null)
        {
            dataSource.setTestWhileIdle(Boolean.valueOf(testWhileIdle).booleanValue());
        }

        return dataSource;
    }

    /**
     * Parse an application node
     * @param n Application node
     * @exception ConfigException Thrown for a parsing error
     */
    public Application parseApplication(Node n) throws ConfigException
    {
        NodeList nl = n.getChildNodes();
        Collection moduleList = new ArrayList();
        Collection serviceList = new ArrayList();

        String contentType = getNodeChildFirstChildValue(n, "content-type");
        String characterEncoding = getNodeChildFirstChildValue(n, "character-encoding");
        // Only the first locale element is consulted, and both attributes must be present for it
        // to be used.
        String language = getNodeAttribute(getNodeChild(n, "locale"), "language");
        String country = getNodeAttribute(getNodeChild(n, "locale"), "country");
        String resourceBundle = getNodeChildFirstChildValue(n, "resource-bundle");

        // For example language="en" country="GB" gives Locale en_GB; with either attribute missing
        // the JVM's current default is kept.
        Locale locale = (language != null && country != null ? new Locale(language,country) : Locale.getDefault());

        Application application = Application.getInstance();

        // locale is never null here because both branches above yield a Locale, so the JVM-wide
        // default is always reset, which affects every later locale-sensitive call in the process.
        if (locale != null)
        {
            application.setLocale(locale);
            Locale.setDefault(locale);
        }

        if (contentType != null)
        {
            application.setContentType(contentType);
        }

        if (characterEncoding != null)
        {
            application.setCharacterEncoding(characterEncoding);
        }

        if (resourceBundle != null)
        {
            try
            {
                // getBundle may fall back to a parent or default-locale bundle; only a complete
                // miss raises MissingResourceException, which leaves the application's bundle and
                // bundle name unchanged.
                ResourceBundle bundle = ResourceBundle.getBundle(resourceBundle, locale);
                application.setResourceBundle(bundle);
                application.setResourceBundleName(resourceBundle);
                log.debug("Application using resource bundle "+resourceBundle);
            }
            catch (MissingResourceException me)
            {
                log.warn("Resource bundle "+resourceBundle+" missing or could not be loaded");
            }
        }

        log.debug("Processing services, modules, properties, permissions");

        // Children are handled in document order, and each module's permissions and menu items are
        // registered while it is parsed.
        for (int c=0; c<nl.getLength(); c++)
        { // parse services, modules and properties
            Node child = nl.item(c);
            if ("services".equals(child.getNodeName()))
            {
                NodeList subNodes = child.getChildNodes();

                for (int k = 0; k < subNodes.getLength(); k++) {
                    if ("service".equals(subNodes.item(k).getNodeName())) {
                        try {
                            // Services are built by parseModule, so the class attribute must name
                            // a class that is both a Module and a Service; a failed cast is caught
                            // and logged like any other error.
                            Service service = (Service) parseModule(subNodes.item(k));
                            // Keyed by concrete class: a later declaration of the same class is
                            // skipped, so the first definition wins. parseModule has still run for
                            // the duplicate, so its permissions and menu items are registered
                            // anyway.
                            if (application.getServiceMap().get(service.getClass()) == null) {
                                application.addService(service);
                                serviceList.add(service);
                            }
                        } catch (Exception e) {
                            log.error("Error processing service: " + e.toString(), e);
                        }
                    }
                }
            }
            else if ("modules".equals(child.getNodeName()))
            {
                NodeList subNodes = child.getChildNodes();

                for (int k=0; k<subNodes.getLength(); k++) {
                    if ("module".equals(subNodes.item(k).getNodeName())) {
                        try {
                            Module module = parseModule(subNodes.item(k));
                            // Same first-definition-wins rule as for services, keyed by the
                            // module's class.
                            if (application.getModuleMap().get(module.getClass()) == null) {
                                application.addModule(module);
                                moduleList.add(module);
                            }
                        } catch (Exception e) {
                            log.error("Error processing module: " + e.toString(), e);
                        }
                    }
                }
            }
            else if (child.getNodeName().equals("properties"))
            {
                NodeList subNodes = child.getChildNodes();
                for (int k=0; k<subNodes.getLength(); k++)
                { // parse properties
                    if ("property".equals(subNodes.item(k).getNodeName()))
                    {
                        String property = getNodeChildFirstChildValue(subNodes.item(k), "name");
                        String value = getNodeChildFirstChildValue(subNodes.item(k), "value");
                        // An existing property is never overwritten, so the first definition of a
                        // name keeps it; a missing value stores an empty string, and a property
                        // with no name is ignored.
                        if (property != null && application.getProperty(property) == null)
                        {
                            if (value == null)
                            {
                                value = "";
                            }
                            application.setProperty(property, value);
                        }
                    }
                }
            }
        }

        return application;
    }

    /**
     * Parse a module node
     * @param n Module node
     * @exception ConfigException Thrown for a parsing error
     */
    public Module parseModule(Node n) throws ConfigException
    {
        ArrayList permissions = new ArrayList();

        try {
            // Without a class attribute Class.forName below fails and the whole module is
            // rejected; dao-class, resource-bundle and datasource are optional and read from the
            // first child element of each name.
            String moduleClass = getNodeAttribute(n, "class");
            String moduleDao = getNodeChildFirstChildValue(n, "dao-class");
            String moduleBundle = getNodeChildFirstChildValue(n, "resource-bundle");
            String moduleDataSource = getNodeChildFirstChildValue(n, "datasource");

            // Collect the module permissions
            NodeList list = n.getChildNodes();

            for (int i = 0; i < list.getLength(); i++)
            {
                Node node = list.item(i);
                if ("permission".equals(node.getNodeName()))
                {
                    // Each permission element must contain text; an empty one makes getFirstChild
                    // return null and the resulting exception rejects the whole module.
                    permissions.add(node.getFirstChild().getNodeValue());
                }
            }

            // Setup its permissions
            Application application = Application.getInstance();

            // Permissions are stored under the class name before the class is loaded, so they stay
            // registered even if instantiation below fails.
            application.setPermissionsMap(moduleClass, permissions);

            // Menu items?
            Node menu = getNodeChild(n, "menu");

            if (menu != null)
            {
                NodeList menuItems = menu.getChildNodes();

                for (int i = 0; i < menuItems.getLength(); i++)
                {
                    Node menuItem = menuItems.item(i);

                    if ("menu-item".equals(menuItem.getNodeName()))
                    {
                        // order must be an integer string; a value such as "first" throws
                        // NumberFormatException and rejects the module, while an empty url element
                        // passes null.
                        application.setApplicationMenu(Integer.parseInt(getNodeChildFirstChildValue(menuItem, "order")), getNodeChildFirstChildValue(menuItem, "url"));
                    }
                }
            }

            // Create the class
            log.debug("Creating module "+moduleClass);
            Class moduleClazz = Class.forName(moduleClass);
            // newInstance needs an accessible no-argument constructor, and the cast throws
            // ClassCastException when the class is not a Module.
            Module module = (Module)moduleClazz.newInstance();

            // Create the dao, if any...
            if (moduleDao != null)
            {
                Class daoClazz = Class.forName(moduleDao);
                Dao dao = (Dao)daoClazz.newInstance();

                // Is there a datasource specified?
                if (moduleDataSource != null)
                {
                    // Does the dao use it?
                    DataSource ds = DataSourceFactory.getInstance().getDataSource(moduleDataSource);
                    // The data source id is looked up only when a DAO class is given, and handed
                    // over only if that DAO is a DataSourceDao; other DAO types never receive it.
                    if (dao instanceof DataSourceDao)
                    {
                        ((DataSourceDao)dao).setDataSource(ds);
                    }
                }

                module.setDao(dao);
                log.debug("Using dao "+moduleDao);
            }

            // Select the bundle to use
            if (moduleBundle != null)
            {
                // Bundle specifed
                ResourceBundle bundle = null;
                try {
                    // Uses the application's locale, which parseApplication sets before it walks
                    // the module elements.
                    bundle = ResourceBundle.getBundle(moduleBundle, application.getLocale());
                    log.debug("Module "+moduleClass+" using resource bundle "+moduleBundle);
                } catch (MissingResourceException me) {
                    log.warn("Resource bundle "+moduleBundle+" for module "+moduleClass+" missing or could not be loaded");
                }
                // A bundle that failed to load is set as null, the same as when none is
                // configured.
                module.setResourceBundle(bundle);
            }
            else
            {
                log.debug("Module "+moduleClass+" does not have a resource bundle");
                module.setResourceBundle(null);
            }
            return module;
        }
        catch (Exception e)
        {
            log.error("Error parsing module: "+e.toString(), e);
            // Reflection errors, bad menu orders and failed casts all reach the caller as a
            // ConfigException.
            throw new ConfigException(e.toString());
        }
    }

    /**
     * Helper function, gets the attribute of a node, or null if missing.
     */
    public String getNodeAttribute(Node n, String attribute)
    {
        // A null node, or one without attributes such as a text node, yields null, so callers can
        // pass a getNodeChild result straight in without checking it.
        if (n == null) {
            return null;
        }

        NamedNodeMap nnm = n.getAttributes();
        if (nnm == null) {
            return null;
        }

        Node attributeNode = nnm.getNamedItem(attribute);
        return (attributeNode != null ? attributeNode.getNodeValue() : null);
    }

    /**
     * Helper function, gets the first child value of the named child element
     */
    public String getNodeChildFirstChildValue(Node n, String childName)
    {
        if (n == null) {
            return null;
        }

        Node child;

        NodeList nl = n.getChildNodes();
        if (nl == null)
        {
            return null;
        }

        // Only the first child with the matching name is used, and only its first child node: for
        // <url>jdbc:x</url> this returns "jdbc:x", while an empty element returns null.
        for (int c=0; c<nl.getLength(); c++)
        {
            child = nl.item(c);
            if (child.getNodeName().equals(childName))
            {
                Node firstChild = child.getFirstChild();
                return (firstChild != null ? firstChild.getNodeValue() : null);
            }
        }

        return null;
    }

    /**
     * Helper function, gets the child element
     */
    public Node getNodeChild(Node n, String childName)
    {
        if (n == null) {
            return null;
        }

        Node child;

        NodeList nl = n.getChildNodes();
        if (nl == null)
        {
            return null;
        }

        // Returns the first direct child with this name; deeper descendants are not searched.
        for (int c=0; c<nl.getLength(); c++)
        {
            child = nl.item(c);
            if (child.getNodeName().equals(childName))
            {
                return child;
            }
        }

        return null;
    }

    /**
     * Helper function, gets the first child value of an element
     */
    public String getFirstChildValue(Node n) throws ConfigException
    {
        if (n == null) {
            return null;
        }

        // For an element whose first child is text this is the text; if the first child is an
        // element the result is null, since element nodes have no node value.
        Node child = n.getFirstChild();
        return (child != null ? child.getNodeValue() : null);
    }
}
