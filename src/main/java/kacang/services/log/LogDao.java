package kacang.services.log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import kacang.model.DaoException;
import kacang.model.DaoQuery;
import kacang.model.DataSourceDao;
import kacang.util.JdbcUtil;

public class LogDao extends DataSourceDao {
    /**
     * Creates the log table.
     * @throws DaoException
     */
    public void init() throws DaoException {
        String sql = "CREATE TABLE log_entry(entryId VARCHAR(35) NOT NULL, entryDate DATETIME NOT NULL, elementId VARCHAR(255), " +
                "userId VARCHAR(255) NOT NULL, entryLabel VARCHAR(250) NOT NULL, entryDescription VARCHAR(250), " +
                "entryIp VARCHAR(250), sessionId VARCHAR(250), module VARCHAR(250) NOT NULL)";
        update(sql, null);
    }

    /**
     * Inserts a log entry.
     * @param entry
     * @throws DaoException
     */
    public void insertEntry(Entry entry) throws DaoException {
        String sql = "INSERT INTO log_entry(entryId, entryDate, elementId, userId, entryLabel, entryDescription, entryIp, " +
                "sessionId, module) VALUES(#entryId#, #entryDate#, #elementId#, #userId#, #entryLabel#, " +
                "#entryDescription#, #entryIp#, #sessionId#, #module#)";
        update(sql, entry);
    }

    /**
     * Updates a log entry.
     * @param entry
     * @throws DaoException
     */
    public void updateEntry(Entry entry) throws DaoException {
        String sql = "UPDATE log_entry SET entryDate=#entryDate#, elementId=#elementId#, userId=#userId#, " +
                "entryLabel=#entryLabel#, entryDescription=#entryDescription#, entryIp=#entryIp#, " +
                "sessionId=#sessionId#, module=#module# WHERE entryId=#entryId#";
        update(sql, entry);
    }

    /**
     * Deletes a log entry.
     * @param entryId
     * @throws DaoException
     */
    public void deleteEntry(String entryId) throws DaoException {
        String sql = "DELETE FROM log_entry WHERE entryId=?";
        update(sql, new Object[] {entryId});
    }

    /**
     * Gets a log entry.
     * @param entryId
     * @return log entry
     * @throws DaoException
     */
    public Entry selectEntry(String entryId) throws DaoException {
        Entry entry = null;
        String sql = "SELECT entryId, entryDate, elementId, userId, entryLabel, entryDescription, entryIp, sessionId, module " +
                "FROM log_entry WHERE entryId=?";
        Collection list = select(sql, Entry.class, new Object[] {entryId}, 0, 1);
        if (list.size() > 0) {
            entry = (Entry) list.iterator().next();
        }
        return entry;
    }

    /**
     * Gets all log entries
     * @return a list of log entries
     * @throws DaoException
     */
    public Collection selectEntries() throws DaoException {
        String sql = "SELECT entryId, entryDate, elementId, userId, entryLabel, entryDescription, entryIp, sessionId, module " +
                "FROM log_entry ORDER BY entryDate DESC";
        return select(sql, Entry.class, null, 0, -1);
    }

    /**
     * Gets filtered and sorted entries.
     *
     * @param query
     * @param start
     * @param maxResults
     * @param sort
     * @param desc
     * @return a list of log entries
     * @throws DaoException
     */
    public Collection selectEntries(DaoQuery query, int start, int maxResults, String sort, boolean desc) throws DaoException {
        StringBuffer buffer = new StringBuffer();
        buffer.append("SELECT entryId, entryDate, elementId, userId, entryLabel, entryDescription, entryIp, sessionId, module " +
                "FROM log_entry WHERE 1=1 ");
        buffer.append(query.getStatement());
        buffer.append(JdbcUtil.getSort(sort, desc));
        return select(buffer.toString(), Entry.class, query.getArray(), start, maxResults);
    }

    /**
     * Count all entries that match the filter.
     * @param query
     * @return count
     * @throws DaoException
     */
    public int selectEntriesCount(DaoQuery query) throws DaoException {
        int count = 0;
        StringBuffer buffer = new StringBuffer();
        buffer.append("SELECT COUNT(entryId) AS intCount FROM log_entry WHERE 1=1 ");
        buffer.append(query.getStatement());
        Collection list = select(buffer.toString(), HashMap.class, query.getArray(), 0, -1);
        if (list.size() > 0) {
            HashMap hash = (HashMap) list.iterator().next();
            count = ((Number) hash.get("intCount")).intValue();
        }
        return count;
    }

    /**
     * Gets distinct labels.
     * @return a list of labels
     * @throws DaoException
     */
    public Collection selectLabels() throws DaoException {
        Collection operations = new ArrayList();
        String sql = "SELECT DISTINCT entryLabel FROM log_entry ORDER BY entryLabel";
        Collection list = select(sql, HashMap.class, null, 0, -1);
        for (Iterator i=list.iterator(); i.hasNext(); ) {
            HashMap hash = (HashMap) i.next();
            operations.add(hash.get("entryLabel"));
        }
        return operations;
    }

    /**
     * Gets log entry usage by operation.
     * @param query
     * @return a collection of hashmaps displaying the operation and the number
     * @throws DaoException
     */
    public Collection selectUsage(DaoQuery query) throws DaoException {
        String sql = "SELECT COUNT(entryLabel) AS count, entryLabel, userId FROM log_entry WHERE 1=1 " +
                query.getStatement() + " GROUP BY entryLabel, userId";
        return select(sql, HashMap.class, query.getArray(), 0, -1);
    }
}
