/*
 * Extends Quartz's StdSchedulerFactory so that, whenever initialize is given a Properties object,
 * every application property is copied into it before the standard scheduler setup reads it.
 */
package kacang.services.scheduling;

import java.util.Properties;

import kacang.Application;

import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

public class SchedulingFactory extends StdSchedulerFactory {

    public SchedulingFactory() {
    }

    public SchedulingFactory(Properties props) throws SchedulerException {
        super(props);
    }

    public SchedulingFactory(String fileName) throws SchedulerException {
        super(fileName);
    }

    /**
     * putAll writes into the caller's own Properties object and overwrites any key it shares with
     * the application properties. A null props skips the merge and goes straight to the
     * superclass.
     */
    public void initialize(Properties props) throws SchedulerException {
        if (props != null) {
            Application app = Application.getInstance();
            Properties appProps = app.getProperties();
            props.putAll(appProps);
        }
        super.initialize(props);
    }
}
