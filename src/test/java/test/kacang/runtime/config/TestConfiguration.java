/*
 * Tests that loading the configuration directory beside the compiled test classes fills the
 * Application singleton with services, a default data source, the character encoding, properties,
 * permissions and messages. Each test works out the "conf" directory from the classpath root and
 * passes its absolute path to Configuration.init. It then reads the results back through
 * Application.getInstance and DataSourceFactory.getInstance. Both tests call init themselves, so
 * neither one relies on the other having run first.
 */
package test.kacang.runtime.config;

import java.io.File;
import java.net.URI;
import java.util.Collection;

import junit.framework.Assert;
import junit.framework.TestCase;

import kacang.Application;
import kacang.runtime.config.ConfigException;
import kacang.model.DataSourceFactory;
import kacang.runtime.config.Configuration;
import kacang.services.log.LogService;
import kacang.services.security.SecurityService;

public class TestConfiguration extends TestCase
{
    public void testInit() throws ConfigException
    {
        // The config directory is the "conf" sibling of the classes root. For example,
        // ".../build/classes/" gives ".../build/conf/".
        String classesPath = getClass().getResource("/").toExternalForm();
        File classesFile = new File(URI.create(classesPath));
        File configDir = new File(classesFile, "../conf/");

        // initialize the configuration
        int fileCount = Configuration.init(configDir.getAbsolutePath());
        Application application = Application.getInstance();
        SecurityService security = (SecurityService) application.getService(SecurityService.class);

        // test
        Assert.assertTrue(fileCount > 0);
        // Configuration must register the security service and give it a DAO.
        Assert.assertTrue(security != null);
        Assert.assertTrue(security != null && security.getDao() != null);
        System.out.println("Security Service: " + security);
    }

    public void testInitReadsDatasourceAndApplicationFiles() throws ConfigException {
        File configDir = new File(new File(URI.create(getClass().getResource("/").toExternalForm())), "../conf/");
        Configuration.init(configDir.getAbsolutePath());
        Application application = Application.getInstance();
        // Each assertion checks one value that the conf files must supply: a data source named
        // "default", UTF-8 encoding, "Users" as the default security group, a registered
        // LogService and an English message for the label key.
        Assert.assertNotNull(DataSourceFactory.getInstance().getDataSource("default"));
        Assert.assertEquals("UTF-8", application.getCharacterEncoding());
        Assert.assertEquals("Users", application.getProperty("services.security.default-group"));
        // The permissions map is keyed by service class name. The value for the security service
        // is cast to Collection and must contain the Group.add permission name.
        Assert.assertTrue(((Collection) application.getPermissionsMap().get(SecurityService.class.getName()))
                .contains("kacang.services.security.Group.add"));
        Assert.assertNotNull(application.getService(LogService.class));
        Assert.assertEquals("Please select", application.getMessage("security.label.pleaseSelect"));
    }
}
