/*
 * Stores web-session presence rows in the presence_log table, one row per user and session pair,
 * and reads, writes and removes them through the inherited select and update calls. Reads map each
 * row onto a Presence object. synchronize applies a batch of pending changes, keyed by Presence,
 * by sending each action to the single-row insert, timestamp-update or delete method. init creates
 * the table once, before any other method can work.
 */
package kacang.services.presence;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import kacang.model.DaoException;
import kacang.model.DaoQuery;
import kacang.model.DataSourceDao;
import kacang.util.JdbcUtil;

/**
* DAO for interfacing with the database for presence information, uses a DataSourceDao to handle
* the connection.
*/
public class PresenceDao extends DataSourceDao
{
    public void init() throws DaoException
    {
        // The composite primary key allows one row per userId and sessionId, so inserting the same
        // pair twice fails in the database.
        String sql = "CREATE TABLE presence_log("+
                     "userId VARCHAR(250) NOT NULL, "+
                     "username VARCHAR(255) NOT NULL, "+
                     "timestamp DATETIME NOT NULL, "+
                     "applicationId VARCHAR(250) NOT NULL, "+
                     "sessionId VARCHAR(250) NOT NULL, "+
                     "ipAddress VARCHAR(250) NOT NULL, "+
                     "state VARCHAR(250) NOT NULL, " +
                     "PRIMARY KEY(userId, sessionId))";
        super.update(sql, null);
    }
    
    public Collection selectAllPresence() throws DaoException
    {
        String sql = "SELECT userId, username, timestamp, applicationId, sessionId, ipAddress, state FROM presence_log";
        // The start 0 and row count -1 here match the other whole-result queries; only the
        // single-row lookup narrows the count.
        Collection presence = super.select(sql, Presence.class, null, 0, -1);
        
        return presence;
    }
    
    public Collection selectPresence(String userId) throws DaoException
    {
        String sql = "SELECT userId, username, timestamp, applicationId, sessionId, ipAddress, state FROM presence_log WHERE userId = ?";
        Collection presence = super.select(sql, Presence.class, new Object[] {userId}, 0, -1);
        
        return presence;
    }

    public Presence selectPresence(String userId, String sessionId) throws DaoException
    {
        String sql = "SELECT userId, username, timestamp, applicationId, sessionId, ipAddress, state FROM presence_log WHERE userId = ? AND sessionId = ?";
        // The primary key already limits a match to one row, and the row count of 1 agrees with
        // it.
        Collection presence = super.select(sql, Presence.class, new Object[] {userId, sessionId}, 0, 1);

        Presence p = null; 
        Iterator i = presence.iterator();
        
        // An empty result leaves p null, so callers test for null rather than catch an exception.
        if ( i.hasNext() ) {
            p = (Presence)i.next();
        }

        return p;
    }
    
    public Collection selectPresence(DaoQuery query, int start, int rows, String sort, boolean desc) throws DaoException
    {
        // The constant 1=1 condition lets the query's statement be appended as-is, since each
        // condition it adds begins with its own connector such as AND; query.getArray() supplies
        // the matching parameters in the same order.
        String sql = "SELECT userId, username, timestamp, applicationId, sessionId, ipAddress, state FROM presence_log WHERE 1=1" + 
                query.getStatement() + JdbcUtil.getSort(sort, desc);
        Collection presence = super.select(sql, Presence.class, query.getArray(), start, rows);
        
        return presence;
    }
    
    public void synchronize(Map presences) throws DaoException
    {
        Iterator i = presences.keySet().iterator();
        while( i.hasNext() )
        {
            // Keys must be Presence objects and values action strings, or the casts throw
            // ClassCastException.
            Presence p = (Presence)i.next();
            String action = (String)presences.get(p);
            try
            {
                // An action matching none of the three constants is skipped silently.
                if( PresenceService.SYNCHRONIZATION_ACTION_ADD.equals(action) ) {
                    this.insertPresence(p);
                }
                else if( PresenceService.SYNCHRONIZATION_ACTION_UPDATE.equals(action) ) {
                    this.updateTimestamp(p.getTimestamp(), p.getUserId(), p.getSessionId());
                }
                else if( PresenceService.SYNCHRONIZATION_ACTION_DELETE.equals(action) ) {
                    this.deletePresence(p.getUserId(), p.getSessionId());
                }
            }
            catch(Exception e)
            {
                // The first failure ends the loop, so later entries are not applied, while those
                // before it were already sent.
                throw new DaoException(e.getMessage(), e);
            }
        }
    }
    
    public void insertPresence(Presence presence) throws DaoException
    {
        // Named #property# placeholders are used with the Presence itself as the parameter, unlike
        // the positional ? arrays in the other statements.
        String sql = "INSERT INTO presence_log(userId, username, timestamp, applicationId, sessionId, ipAddress, state) VALUES(#userId#, #username#, #timestamp#, #applicationId#, #sessionId#, #ipAddress#, #state#)";
        super.update(sql, presence);
    }
    
    public void updateTimestamp(Date timestamp, String userId, String sessionId) throws DaoException
    {
        String sql = "UPDATE presence_log SET timestamp = ? WHERE userId = ?  AND sessionId = ?";
        super.update(sql, new Object[] {timestamp, userId, sessionId});
    }
    
    public void updateState(String state, String userId, String sessionId) throws DaoException
    {
        String sql = "UPDATE presence_log SET state = ? WHERE userId = ?  AND sessionId = ?";
        super.update(sql, new Object[] {state, userId, sessionId});
    }

    public void updateState(String state, String userId) throws DaoException
    {
        // Without a sessionId condition, every session row of the user gets the new state.
        String sql = "UPDATE presence_log SET state = ? WHERE userId = ?";
        super.update(sql, new Object[] {state, userId});
    }
    
    public void deletePresence(String userId, String sessionId) throws DaoException
    {
        String sql = "DELETE FROM presence_log WHERE userId = ? AND sessionId = ?";
        super.update(sql, new Object[] {userId, sessionId});
    }
    
    public void deletePresence(String applicationId) throws DaoException
    {
        String sql = "DELETE FROM presence_log WHERE applicationId = ?";
        super.update(sql, new Object[] {applicationId});
    }
    
    public void deletePresenceBySession(String sessionId) throws DaoException
    {
        String sql = "DELETE FROM presence_log WHERE sessionId = ?";
        // Removes rows of every user that share this sessionId.
        super.update(sql, new Object[] {sessionId});
    }
}
