/*
 * When the web application starts, records the context's real path and then initializes
 * Configuration from WEB-INF/conf under it. Shutdown does nothing.
 */
package kacang.runtime;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import kacang.runtime.config.Configuration;
import kacang.util.Log;

/**
 * Starts the application with its web context: reads the configuration in WEB-INF/conf.
 */
public class ContextListener implements ServletContextListener {

    public void contextInitialized(ServletContextEvent event) {
        ServletContext context = event.getServletContext();
        try {
            // The real path is set before init runs. Any exception is logged as fatal and not
            // rethrown, so the context still starts.
            Configuration.setContextRealPath(context.getRealPath("/"));
            Configuration.init(context.getRealPath("/WEB-INF/conf"));
        }
        catch (Exception e) {
            Log.getLog(getClass()).fatal("Error initializing configuration", e);
        }
    }

    public void contextDestroyed(ServletContextEvent event) {
    }
}
