package kacang.model;

import java.util.HashMap;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import kacang.util.Log;

public class DataSourceFactory {
    /**
     * Created on first getInstance call.
     */
    private static DataSourceFactory daoFactory;
    public static synchronized DataSourceFactory getInstance() {
        if (daoFactory == null) {
            daoFactory = new DataSourceFactory();
        }
        return daoFactory;
    }

    private Log log = Log.getLog(getClass());
    /**
     * Holds only sources that resolved. A failed lookup is not cached, so each retry goes to JNDI
     * again.
     */
    private Map dataSourceCache = new HashMap();
    private Map configuredDataSourceMap = new HashMap();
    
    private DataSourceFactory() {
    }

    /**
     * Registers a configured data source.
     * @param dataSourceId  The data source ID.
     * @param dataSource    The data source to add.
     */
    public void addDataSource(String dataSourceId, DataSource dataSource) {
        configuredDataSourceMap.put(dataSourceId, dataSource);
    }

    /**
     * Gets the data source corresponding to the ID, looking in the cache,
     * then the configured data sources, then JNDI.
     * @param dataSourceId      The data source ID to retrieve.
     * @return                  The corresponding data source to the requested ID.
     */
    public synchronized DataSource getDataSource(String dataSourceId) {
        // Order is cache, then configured sources, then JNDI. Once an ID is cached, a later
        // addDataSource with that ID does not change what is returned.
        DataSource dataSource = (DataSource) dataSourceCache.get(dataSourceId);
        if (dataSource == null) {
            dataSource = (DataSource) configuredDataSourceMap.get(dataSourceId);
            if (dataSource == null) {
                try {
                    dataSource = getDataSourceFromJndi(dataSourceId);
                }
                catch (NamingException e) {
                    // The error is logged and null is returned to the caller.
                    log.error("DataSource not found using JNDI: " + e.toString());
                }
            }
            if (dataSource != null) {
                dataSourceCache.put(dataSourceId, dataSource);
            }
        }
        return dataSource;
    }

    /**
     * Retrieves the data source from the container using JNDI lookup.
     * @param jndiName              The JNDI name of the data source.
     * @return                      The new data source found.
     * @throws NamingException Thrown cannot get the data source from JNDI.
     */
    public DataSource getDataSourceFromJndi(String jndiName)
            throws NamingException {
        InitialContext ic = new InitialContext();
        // The ID is appended to a fixed prefix, so "jdbc/main" is looked up as
        // "java:/comp/env/jdbc/main".
        DataSource dataSource = (DataSource) ic.lookup("java:/comp/env/" + jndiName);
        return dataSource;
    }

}
