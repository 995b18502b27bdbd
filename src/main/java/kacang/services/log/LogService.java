package kacang.services.log;

import java.util.Collection;

import kacang.model.DaoException;
import kacang.model.DaoQuery;
import kacang.services.DefaultService;

public class LogService extends DefaultService {
    public static final String PERMISSION_OPERATION_VIEW = "kacang.services.log.Entry.view";
    public static final String PERMISSION_OPERATION_DELETE = "kacang.services.log.Entry.delete";
    public static final String DEFAULT_OPERATION_LABEL = "Log Entries";

    /**
     * Adds the given entry to the log.
     * @param entry
     * @throws LogException
     */
    public void addEntry(Entry entry) throws LogException {
        try {
            LogDao dao = (LogDao) getDao();
            dao.insertEntry(entry);
        }
        catch (DaoException e) {
            throw new LogException("Error while adding entry " + entry.getEntryId(), e);
        }
    }

    /**
     * Deletes an entry.
     * @param entryId
     * @throws LogException
     */
    public void deleteEntry(String entryId) throws LogException {
        try {
            LogDao dao = (LogDao) getDao();
            dao.deleteEntry(entryId);
        }
        catch (DaoException e) {
            throw new LogException("Error while deleting entry " + entryId, e);
        }
    }

    /**
     * Gets a log entry.
     * @param entryId
     * @return entry
     * @throws LogException
     */
    public Entry getEntry(String entryId) throws LogException {
        try {
            LogDao dao = (LogDao) getDao();
            return dao.selectEntry(entryId);
        }
        catch (DaoException e) {
            throw new LogException("Error while retriving entry " + entryId, e);
        }
    }

    /**
     * Gets all log entries.
     * @return a collection of log entries
     * @throws LogException
     */
    public Collection getEntries() throws LogException {
        try {
            LogDao dao = (LogDao) getDao();
            return dao.selectEntries();
        }
        catch (DaoException e) {
            throw new LogException("Error while retriving entries", e);
        }
    }

    /**
     * Gets entries filtered and sorted.
     *
     * @param query
     * @param start
     * @param maxResults
     * @param sort
     * @param desc
     * @return a collection of log entries
     * @throws LogException
     */
    public Collection getEntries(DaoQuery query, int start, int maxResults, String sort, boolean desc) throws LogException {
        try {
            LogDao dao = (LogDao) getDao();
            return dao.selectEntries(query, start, maxResults, sort, desc);
        }
        catch (DaoException e) {
            throw new LogException("Error while retriving entries", e);
        }
    }

    /**
     * Counts entries that match the filter.
     * @param query
     * @return a count of the entries
     * @throws LogException
     */
    public int getEntriesCount(DaoQuery query) throws LogException {
        try {
            LogDao dao = (LogDao) getDao();
            return dao.selectEntriesCount(query);
        } catch (DaoException e) {
            throw new LogException("Error while retriving entry count", e);
        }
    }

    /**
     * Gets distinct labels.
     * @return a collection of labels
     * @throws LogException
     */
    public Collection getLabels() throws LogException {
        try {
            LogDao dao = (LogDao) getDao();
            return dao.selectLabels();
        } catch (DaoException e) {
            throw new LogException("Error while retriving entry labels", e);
        }
    }

    /**
     * Gets log entry usage by operation.
     * @param query
     * @return a collection of hashmaps displaying the operation and the number
     * @throws LogException
     */
    public Collection getUsage(DaoQuery query) throws LogException {
        try {
            LogDao dao = (LogDao) getDao();
            return dao.selectUsage(query);
        } catch (DaoException e) {
            throw new LogException("Error while retriving usage", e);
        }
    }
}
