package test.kacang.services.security;

import java.io.File;
import java.net.URL;
import java.util.Collection;

import junit.framework.TestCase;

import kacang.Application;
import kacang.model.DaoQuery;
import kacang.runtime.config.ConfigException;
import kacang.runtime.config.Configuration;
import kacang.services.security.SecurityException;
import kacang.services.security.SecurityService;
import kacang.services.security.User;

public class TestSecurityService extends TestCase {

    /**
     * Runs before each test, so the configuration is initialised before Application.getInstance is
     * called.
     */
    public void setUp() throws ConfigException {
        // The classpath root must be a directory; inside a jar getResource returns null and
        // getPath fails.
        URL url = this.getClass().getResource("/");
        String configRoot = url.getPath();
        File rootFile = new File(configRoot);
        // Resolves to the conf directory beside the classpath root.
        File f = new File(rootFile, "../conf/");
        Configuration.init(f.getAbsolutePath());
    }

    public void testGetUser() throws SecurityException {
        Application app = Application.getInstance();
        SecurityService ss = (SecurityService) app.getService(SecurityService.class);
        User user = ss.getUser("anonymous");
        System.out.println(user.getName());
    }
    
    public void testGetUsers() throws SecurityException {
        Application app = Application.getInstance();
        SecurityService ss = (SecurityService) app.getService(SecurityService.class);
        Collection users = ss.getUsers( new DaoQuery(), 0, -1, null, false );
        System.out.println(users.toString());
    }
    
}
