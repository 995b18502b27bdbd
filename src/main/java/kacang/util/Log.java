package kacang.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

import kacang.Application;
import kacang.services.log.Entry;
import kacang.services.log.LogException;
import kacang.services.log.LogService;

import org.apache.commons.logging.LogFactory;

/**
 * A system logger using Jakarta Commons Logging. Also has the capability of passing log entries to the log service.
 */

public class Log implements Serializable {
    /**
     * Only the class is serialized. The Commons Logging logger is transient and is rebuilt from
     * the class in readObject.
     */
    private Class clazz;
    private transient org.apache.commons.logging.Log log;

    /**
     * Each call creates a new wrapper, and nothing is cached.
     */
    public static Log getLog(Class c) {
        return new Log(c);
    }

    protected Log(Class c) {
        this.clazz = c;
        log = LogFactory.getLog(c);
    }

    public boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }

    public boolean isErrorEnabled() {
        return log.isErrorEnabled();
    }

    public boolean isFatalEnabled() {
        return log.isFatalEnabled();
    }

    public boolean isInfoEnabled() {
        return log.isInfoEnabled();
    }

    public boolean isTraceEnabled() {
        return log.isTraceEnabled();
    }

    public boolean isWarnEnabled() {
        return log.isWarnEnabled();
    }

    public void trace(Object msg) {
        log.trace(msg);
    }

    public void trace(Object msg, Throwable t) {
        log.trace(msg,t);
    }

    public void debug(Object msg) {
        log.debug(msg);
    }

    public void debug(Object msg, Throwable t) {
        log.debug(msg,t);
    }

    public void info(Object msg) {
        log.info(msg);
    }

    public void info(Object msg, Throwable t) {
        log.info(msg,t);
    }

    public void warn(Object msg) {
        log.warn(msg);
    }

    public void warn(Object msg, Throwable t) {
        log.warn(msg,t);
    }

    public void error(Object msg) {
        log.error(msg);
    }

    public void error(Object msg, Throwable t) {
        log.error(msg,t);
    }

    public void fatal(Object msg) {
        log.fatal(msg);
    }

    public void fatal(Object msg, Throwable t) {
        log.fatal(msg,t);
    }

    /**
     * Writes only the class, with no default field data. readObject must read that single object
     * back in the same order.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.writeObject(clazz);
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        this.clazz = (Class)stream.readObject();
        log = LogFactory.getLog(clazz);
    }

    /**
     * Writes a log entry object. If the log service, i.e. kacang.services.log.LogService, is available,
     * it will pass the log entry object to the service so that the service can determine what action to do next.
     * Otherwise an info message is logged.
     * @param entry Entry
     */
    public void write(Entry entry)
    {
        // Neither a missing log service nor a LogException reaches the caller. Both are only
        // reported through this logger.
        LogService logService = (LogService)Application.getInstance().getService(LogService.class);
        if (logService != null) {
            try {
                logService.addEntry(entry);
            }
            catch (LogException e) {
                error("Error writing log entry "+entry.getEntryId(), e);
            }
        } else {
            info("Unable to write log entry "+entry.getEntryId()+". Log service not configured");
        }
    }

    /**
     * Writes a log entry. It will convert the parameters specified into an Entry object
     * before passing it through to Log.write(). Logging done using this method will have module name set to the
     * class specified in the <code>clazz</code> variable.
     * @param entryDate Date
     * @param elementId String
     * @param userId String
     * @param entryLabel String
     * @param entryDescription String
     * @param entryIp String
     * @param sessionId String
     */
    public void write(Date entryDate, String elementId, String userId, String entryLabel,
        String entryDescription, String entryIp, String sessionId)
    {
        Entry entry = new Entry();
        // Each entry gets a new UUID as its id and this logger's class name as its module.
        entry.setEntryId(UuidGenerator.getInstance().getUuid());
        entry.setEntryDate(entryDate);
        entry.setElementId(elementId);
        entry.setUserId(userId);
        entry.setEntryLabel(entryLabel);
        entry.setEntryDescription(entryDescription);
        entry.setEntryIp(entryIp);
        entry.setSessionId(sessionId);
        entry.setModule(clazz.getName());
        write(entry);
    }
}
