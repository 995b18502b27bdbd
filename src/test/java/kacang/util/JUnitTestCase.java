package kacang.util;

import java.io.File;
import java.net.URI;

import junit.framework.TestCase;

import kacang.runtime.config.ConfigException;
import kacang.runtime.config.Configuration;

/**
 * This is the base JUnit TestCase for JUnit test cases under the framework.
 * Each test case should extend this class, so that the main configuration of the
 * framework is correctly set.
 */
public class JUnitTestCase extends TestCase {

    static {
        // Runs once when the class loads, before any test. The config directory is "../conf/" next
        // to the classpath root, so "/proj/classes" gives "/proj/classes/../conf". A
        // ConfigException is only printed, so the tests still load.
        try {
            String classesPath = JUnitTestCase.class.getResource("/").toExternalForm();
            File classesFile = new File(URI.create(classesPath));
            File configDir = new File(classesFile, "../conf/");
            Configuration.init(configDir.getAbsolutePath());
        }
        catch (ConfigException e) {
            e.printStackTrace();
        }
    }

    public JUnitTestCase() {
        super();
    }

    public JUnitTestCase(String test) {
        super(test);
    }
}
