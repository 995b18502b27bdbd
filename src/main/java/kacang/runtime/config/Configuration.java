/*
 * Loads every configuration file in one directory in two passes: each kacang-datasources*.xml file
 * goes to processDataSources, then each kacang-config*.xml file, in sorted name order, to
 * processApplication, so data sources are registered before modules look them up. Afterwards every
 * registered service and then every module has its DAO initialised, followed by its own init. A
 * data source file failure aborts with a ConfigException, while application file and init failures
 * are only logged.
 */
package kacang.runtime.config;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

import kacang.Application;
import kacang.model.Module;
import kacang.services.Service;
import kacang.util.Log;

/**
 * Configuration loader, used to load all the XML configuration
 * files from the configuration directory.
 */
public class Configuration
{
    /**
     * These public static fields are mutable and are compared against the lowercased file name, so
     * a prefix or suffix containing capitals would never match.
     */
    public static String DATASOURCE_CONFIG_PREFIX = "kacang-datasources";
    public static String DATASOURCE_CONFIG_SUFFIX = ".xml";
    public static String APPLICATION_CONFIG_PREFIX = "kacang-config";
    public static String APPLICATION_CONFIG_SUFFIX = ".xml";

    private static String contextRealPath;

    public static String getContextRealPath() {
        return contextRealPath;
    }

    public static void setContextRealPath(String contextRealPath) {
        Configuration.contextRealPath = contextRealPath;
    }
    
    /**
     * Initialise the application, and return the number of config files that
     * make up the configuration.
     * @param configPath path to the directory
     * @exception ConfigException Thrown if the directory is missing or a datasource file fails to load
     */
    public static int init(String configPath) throws ConfigException
    {
        int fileCount = 0;
        Log log = Log.getLog(Configuration.class);
        // One parser, and so one DocumentBuilder, is used for every file.
        ConfigParser parser = new ConfigParser();

        log.info("===== Initializing configuration " + new Date() + " =====");

        File configDir = new File(configPath);

        if (!configDir.exists() || !configDir.isDirectory())
        {
            // Directory does not exist!
            log.fatal("Configuration Directory "+configPath+" does not exist or is not a directory");
            throw new ConfigException("Configuration Directory "+configPath+" does not exist or is not a directory");
        }
        else
        {
            // Directory exists, scan and process datasource config files
            log.debug("Configuration Path: " + configDir.getAbsolutePath());

            // listFiles gives no guaranteed order, so datasource files run in whatever order the
            // file system returns.
            File[] fileArray = configDir.listFiles();

            for (int i=0; i<fileArray.length; i++)
            {
                File file = fileArray[i];
                // Matching is case-insensitive on the name, so KACANG-DATASOURCES-main.XML
                // qualifies.
                if (file.getName().toLowerCase().startsWith(DATASOURCE_CONFIG_PREFIX) &&
                        file.getName().toLowerCase().endsWith(DATASOURCE_CONFIG_SUFFIX))
                {
                    fileCount++;

                    log.debug("--- Processing "+file.getName()+" ---");

                    // Process this datasource config file
                    try
                    {
                        parser.processDataSources(new FileInputStream(file));
                    }
                    catch (Exception e)
                    {
                        log.fatal("Datasource Initializion Error", e);
                        // Unlike application files, one failing datasource file stops
                        // initialisation and leaves every later file unprocessed.
                        throw new ConfigException(e.toString());
                    }

                    log.debug("--- Finished "+file.getName()+" ---\n");
                }
            }

            // Rescan and process kacang-application config files
            fileArray = configDir.listFiles();

            Comparator comparator = new Comparator()
            {
                public int compare(Object o1, Object o2)
                {
                    // Replacing '-' with '_' makes the base file sort first: "kacang_config.xml"
                    // and "kacang_config_a.xml" differ at '.' (46) versus '_' (95), so
                    // kacang-config.xml comes first, whereas with '-' (45) the order would flip.
                    // Since the first definition of a module, service or property wins, the
                    // earlier file takes precedence.
                    String s1 = ((File)o1).getName().replace('-', '_');
                    String s2 = ((File)o2).getName().replace('-', '_');
                    return s1.compareTo(s2);
                }
            };

            Arrays.sort(fileArray, comparator);

            for (int i=0; i<fileArray.length; i++)
            {
                File d = fileArray[i];
                if (d.getName().toLowerCase().startsWith(APPLICATION_CONFIG_PREFIX) &&
                        d.getName().toLowerCase().endsWith(APPLICATION_CONFIG_SUFFIX))
                {
                    // Counted before processing, so the return value is the number of matching
                    // files, not of files loaded.
                    fileCount++;

                    log.debug("--- Processing "+d.getName()+" ---");

                    // Process this module config file and instantiate all modules
                    try
                    {
                        log.debug("Processing "+d.getName());
                        parser.processApplication(new FileInputStream(d));
                    }
                    catch (Exception e)
                    {
                        // A bad application file is logged and skipped; anything parseApplication
                        // already set on the application before the failure stays in place.
                        log.error("Error processing "+d.getName(), e);
                    }

                    log.debug("--- Finished "+d.getName()+" ---\n");
                }
            }
            // Init all services and modules
            Application application = Application.getInstance();

            // Init services
            Collection serviceList = application.getServiceMap().values();
            // All services finish initialising before any module starts.
            Iterator serviceIterator = serviceList.iterator();
            while (serviceIterator.hasNext())
            {
                Service service = (Service)serviceIterator.next();

                log.debug("--- Initializing service "+service.getClass().getName()+" ---");

                // Initialise DAO
                try
                {
                    if (service.getDao() != null)
                    {
                        // Each DAO is initialised before its owner, and a DAO failure is logged at
                        // debug level only, so the owner's init still runs.
                        service.getDao().init();
                    }
                }
                catch (Exception de)
                {
                    log.debug("Error initializing DAO for service "+service.getClass().getName()+": "+de.toString());
                }

                // Initialise service, errors are logged only
                try
                {
                    service.init();
                }
                catch (Exception de)
                {
                    log.error("Error initializing service "+service.getClass().getName()+": "+de.toString());
                }

                log.debug("--- Finished service "+service.getClass().getName()+" ---\n");
            }

            // Init modules
            Collection moduleList = application.getModuleMap().values();
            Iterator moduleIterator = moduleList.iterator();
            while (moduleIterator.hasNext())
            {
                Module module = (Module)moduleIterator.next();

                log.debug("--- Initializing module "+module.getClass().getName()+" ---");

                // Initialise DAO
                try
                {
                    if (module.getDao() != null)
                    {
                        module.getDao().init();
                    }
                }
                catch (Exception de)
                {
                    log.debug("Error initializing DAO for module "+module.getClass().getName()+": "+de.toString());
                }

                // Initialise module, errors are logged only
                try
                {
                    module.init();
                }
                catch (Exception de)
                {
                    log.error("Error initializing module "+module.getClass().getName()+": "+de.toString());
                }

                log.debug("--- Finished module "+module.getClass().getName()+" ---\n");
            }
            log.info("===== Initializion Complete " + new Date() + " =====");
        }

        return fileCount;
    }

}
