package kacang.services.presence;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import kacang.Application;
import kacang.model.DaoException;
import kacang.model.DaoQuery;
import kacang.model.operator.OperatorEquals;
import kacang.model.operator.OperatorIn;
import kacang.services.DefaultService;
import kacang.services.security.SecurityService;
import kacang.services.security.User;
import kacang.util.Log;

/**
* The service that keeps the application aware about the online/offline status of all users.
* It does this by maintaining an internal list of logged in/out users and synchronizing it
* with a table in the database.  One user can log in multiple times and optionally be kicked
* out at the same time.  The synchronization service has two mechanism in which the user can
* be kicked out of the application, there are different strategies for the service to handle
* duplicate logins and also optionally purging all logged in users.<BR/>
*<BR/>
*Example Properties:<BR/>
*<BR/>
*kacang.services.presence.ApplicationId = kacang<BR/>
*kacang.services.presence.Checker = true<BR/>
*kacang.services.presence.ConcurrentLogin = false<BR/>
*kacang.services.presence.TimeoutLength = 30<BR/>
*kacang.services.presence.DaemonDelay = 30<BR/>
*/
public class PresenceService extends DefaultService
{
    public static final String ATTRIBUTES_LISTENER_KEY = "presenceListener";
    
    public static final String PROPERTY_APPLICATION_ID = "kacang.services.presence.ApplicationId";
    public static final String PROPERTY_CHECKER = "kacang.services.presence.Checker";
    public static final String PROPERTY_CONCURRENT_LOGIN = "kacang.services.presence.ConcurrentLogin";
    public static final String PROPERTY_TIMEOUT_LENGTH = "kacang.services.presence.TimeoutLength";
    public static final String PROPERTY_DAEMON_DELAY = "kacang.services.presence.DaemonDelay";
    
    public static final String SYNCHRONIZATION_ACTION_ADD = "add";
    public static final String SYNCHRONIZATION_ACTION_UPDATE = "update";
    public static final String SYNCHRONIZATION_ACTION_DELETE = "delete";
    
    /**
     * Written at login. STATE_KICK marks a user's earlier sessions when concurrent logins are off.
     */
    public static final String STATE_LOGGED = "logged";
    public static final String STATE_KICK = "kick";
    
    public static final String DEFAULT_APPLICATION_ID = "kacangDefault";
    public static final int DEFAULT_TIMEOUT_LENGTH = 30;
    /**
     * Already in milliseconds, unlike the DaemonDelay property, which is read in seconds.
     */
    public static final int DEFAULT_DAEMON_DELAY = 30000;

    private String applicationId;
    private boolean concurrentLogin;
    private boolean checker;
    private int timeoutLength;
    private long daemonDelay;

    /**
     * Maps a session id to its Presence. Filled by login and refresh, pruned by logout and
     * synchronize, and read by the SyncDaemon thread.
     */
    private Map presences;

    private SyncDaemon daemon;
    private PresenceListener listener;
    
    /**
     * Grabs all the application properties required by the service and initializes them, also
     * initializes the internal data structure (Map) and the SyncDaemon.
     */
    public void init()
    {
        Application application = Application.getInstance();

        String id = "";
        id = application.getProperty(PROPERTY_APPLICATION_ID);
        // Null or empty falls back to DEFAULT_APPLICATION_ID.
        if( id == null ||  "".equals(id) ) {
            setApplicationId(DEFAULT_APPLICATION_ID);
        }
        else {
            setApplicationId(id);
        }

        String checker = "";
        checker = application.getProperty(PROPERTY_CHECKER);
        // Any value other than null, empty or exactly "false" enables the checker, so "FALSE" or
        // "no" turn it on.
        if( checker == null || "".equals(checker) || "false".equals(checker) ) {
            setChecker(false);
        }
        else {
            setChecker(true);
        }

        String concurrentLogin = "";
        concurrentLogin = application.getProperty(PROPERTY_CONCURRENT_LOGIN);
        // Any value other than null, empty or exactly "true" disables concurrent logins, so "TRUE"
        // switches kicking on.
        if( concurrentLogin == null || "".equals(concurrentLogin) || "true".equals(concurrentLogin) ) {
            setConcurrentLogin(true);
        }
        else {
            setConcurrentLogin(false);
        }
        
        String timeoutLength = "";
        timeoutLength = application.getProperty(PROPERTY_TIMEOUT_LENGTH);
        // Read as minutes. A non-numeric value falls back to 30.
        if( timeoutLength == null || "".equals(timeoutLength) ) {
            setTimeoutLength(DEFAULT_TIMEOUT_LENGTH);
        }
        else {
            try {
                setTimeoutLength(Integer.parseInt(timeoutLength));
            }
            catch(NumberFormatException e) {
                setTimeoutLength(DEFAULT_TIMEOUT_LENGTH);
            }
        }
        
        String daemonDelay = "";
        daemonDelay = application.getProperty(PROPERTY_DAEMON_DELAY);
        if( daemonDelay == null || "".equals(daemonDelay) ) {
            setDaemonDelay(DEFAULT_DAEMON_DELAY);
        }
        else {
            try {
                setDaemonDelay(Long.parseLong(daemonDelay));
                // The property is in seconds, so 30 becomes 30000 ms. The fallbacks skip this step
                // because DEFAULT_DAEMON_DELAY is already in milliseconds.
                this.daemonDelay *= 1000;
            }
            catch(NumberFormatException e) {
                setDaemonDelay(DEFAULT_DAEMON_DELAY);
            }
        }
        
        // The map must exist before the daemon starts, because its first cycle synchronizes
        // against it. Request threads change it while the daemon walks it, so it is synchronized,
        // and a walk holds its lock.
        this.presences = Collections.synchronizedMap(new HashMap());
        
        // The daemon looks the service up through Application on each cycle rather than holding
        // this instance.
        this.daemon = new SyncDaemon(this.daemonDelay);
        this.daemon.start();
        
        super.init();
        
        try
        {
            // Loads existing rows into the map. A failure is only logged, so the service still
            // starts.
            this.refresh();
        }
        catch(PresenceException e)
        {
            Log.getLog(PresenceService.class).error(e);
        }
    }
    
    /**
     * Returns a collection of online users.
     * <BR/>
     * <STRONG>NOTE:</STRONG> since this method looks at the internal data structure instead of
     * the database, bear in mind that the data might be outdated if the SyncDaemon
     * is not running.
     */
    public Collection getOnlineUsers() throws PresenceException
    {
        // Several sessions of one user give duplicate ids, which the IN condition absorbs. With no
        // presences, an empty list is returned without a query. Only active users are returned,
        // sorted by first name.
        Collection onlineUsers = new ArrayList();
        
        Collection userIds = new ArrayList();
        synchronized( presences )
        {
            Iterator i = presences.keySet().iterator();
            while( i.hasNext() )
            {
                Presence p = (Presence)presences.get(i.next());
                userIds.add(p.getUserId());
            }
        }
        
        if( userIds.size() > 0 )
        {
            DaoQuery query = new DaoQuery();
            query.addProperty(new OperatorIn("id", userIds.toArray(), "AND"));
            query.addProperty(new OperatorEquals("active", "1", "AND"));
            
            try
            {
                SecurityService securityService = (SecurityService)Application.getInstance().getService(SecurityService.class);
                onlineUsers = securityService.getUsers(query, 0, -1, "firstName", false);
            }
            catch(kacang.services.security.SecurityException e)
            {
                Log.getLog(PresenceService.class).error(e);
                throw new PresenceException(e.getMessage(), e);
            }
        }
        
        return onlineUsers;
    }
    
    /**
     * Returns a collection of offline users.
     * <BR/>
     * <STRONG>NOTE:</STRONG> since this method looks at the internal data structure instead of
     * the database, bear in mind that the data might be outdated if the SyncDaemon
     * is not running.
     */
    public Collection getOfflineUsers() throws PresenceException
    {
        Collection offlineUsers = new ArrayList();
                
        // Offline means active and not among the online users, so this costs two SecurityService
        // queries.
        Collection onlineUsers = getOnlineUsers();
        
        Collection userIds = new ArrayList();
        Iterator i = onlineUsers.iterator();
        while( i.hasNext() )
        {
            User u = (User)i.next();
            userIds.add(u.getId());
        }

        DaoQuery query = new DaoQuery();
        query.addProperty(new OperatorEquals("active", "1", "AND"));
        query.addProperty(new OperatorIn("id", userIds.toArray(), "AND NOT"));
        
        try
        {
            SecurityService securityService = (SecurityService)Application.getInstance().getService(SecurityService.class);
            offlineUsers = securityService.getUsers(query, 0, -1, "firstName", false);
        }
        catch(kacang.services.security.SecurityException e)
        {
            Log.getLog(PresenceService.class).error(e);
            throw new PresenceException(e.getMessage(), e);
        }
        
        return offlineUsers;
    }

    /**
     * Logs in a user by a HttpServletRequest object.  This method will login
     * to database and insert the user into the Map for synchronization and subsequent
     * checking.
     *
     * @param user The User object to login.
     * @param request The request that contains the session that logs in.
     * @exception PresenceException if anything occurs.
     */
    public void login(User user, HttpServletRequest request) throws PresenceException
    {
        PresenceDao presenceDao = (PresenceDao)this.getDao();

        HttpSession session = request.getSession();
                
        Presence presence = assemblePresence(user.getId(), user.getUsername(), session.getId(), request.getRemoteAddr());
        presence.setState(STATE_LOGGED);
        try
        {
            // In concurrent mode, a repeat login on the same session only refreshes the stored
            // timestamp; the map entry is left as it is.
            if( this.isConcurrentLogin() )
            {
                Presence p = presenceDao.selectPresence(presence.getUserId(), presence.getSessionId());
                if( p != null ) {
                    presenceDao.updateTimestamp(presence.getTimestamp(), presence.getUserId(), presence.getSessionId());
                }
                else
                {
                    // Clears any row held by this session, even one for another user, so the
                    // session keeps only the latest user's row.
                    presenceDao.deletePresenceBySession(session.getId());
                    
                    presenceDao.insertPresence(presence);
                    this.presences.put(session.getId(), presence);
                }
            }
            else
            {
                presenceDao.deletePresenceBySession(session.getId());
                // Marks all earlier sessions of the user as kicked. This must run before the
                // insert, or the new row would be kicked too.
                presenceDao.updateState(STATE_KICK, presence.getUserId());
                
                presenceDao.insertPresence(presence);
                // The map is updated only after the database calls succeed, so a DaoException
                // leaves it unchanged.
                this.presences.put(session.getId(), presence);
            }
        }
        catch(DaoException e)
        {
            Log.getLog(PresenceService.class).error(e);
            throw new PresenceException(e.getMessage(), e);
        }
    }

    /**
     * Logs in a user by an HttpSession instead of an HttpServletRequest.
     * This method will login
     * to database and insert the user into the Map for synchronization and subsequent
     * checking.
     *
     * @param user The User object to login.
     * @param session The session to use for login.
     * @exception PresenceException if anything occurs.
     */
    public void login(User user, HttpSession session) throws PresenceException
    {
        PresenceDao presenceDao = (PresenceDao)this.getDao();

        // No request is available here, so a single space fills the NOT NULL ipAddress column.
        Presence presence = assemblePresence(user.getId(), user.getUsername(), session.getId(), " ");
        presence.setState(STATE_LOGGED);
        try
        {
            // Same flow as login(User, HttpServletRequest).
            if( this.isConcurrentLogin() )
            {
                Presence p = presenceDao.selectPresence(presence.getUserId(), presence.getSessionId());
                if( p != null ) {
                    presenceDao.updateTimestamp(presence.getTimestamp(), presence.getUserId(), presence.getSessionId());
                }
                else
                {
                    presenceDao.deletePresenceBySession(session.getId());

                    presenceDao.insertPresence(presence);
                    this.presences.put(session.getId(), presence);
                }
            }
            else
            {
                presenceDao.deletePresenceBySession(session.getId());
                presenceDao.updateState(STATE_KICK, presence.getUserId());

                presenceDao.insertPresence(presence);
                this.presences.put(session.getId(), presence);
            }
        }
        catch(DaoException e)
        {
            Log.getLog(PresenceService.class).error(e);
            throw new PresenceException(e.getMessage(), e);
        }
    }
    
    /**
     * Logs a user out of the system and correspondingly purges the
     * session from the database and the HashMap.
     *
     * @param user The User object to logout.
     * @param session The session to use for logout.
     * @exception PresenceException if anything occurs.
     */
    public void logout(User user, HttpSession session) throws PresenceException
    {
        PresenceDao presenceDao = (PresenceDao)this.getDao();
        
        try
        {
            // Database first: if the delete fails, the map entry is kept.
            presenceDao.deletePresence(user.getId(), session.getId());
            
            this.presences.remove(session.getId());
        }
        catch(DaoException e)
        {
            Log.getLog(PresenceService.class).error(e);
            throw new PresenceException(e.getMessage(), e);
        }
    }
    
    /**
     * Compares the internal data structure for the list of online users
     * to the database and takes over newer or missing entries from the database.
     */
    public void refresh() throws PresenceException
    {
        try
        {
            PresenceDao presenceDao = (PresenceDao)this.getDao();
            Collection presences = presenceDao.selectAllPresence();
            
            Iterator i = presences.iterator();
            while( i.hasNext() )
            {
                Presence p = (Presence)i.next();
                // Adds rows missing from the map and replaces entries whose database timestamp is
                // newer; on equal timestamps the map's entry stays. Map entries without a row are
                // not removed here; synchronize does that.
                if( this.presences.containsKey(p.getSessionId()) )
                {
                    Presence internal = (Presence)this.presences.get(p.getSessionId());
                    Date internalStamp = internal.getTimestamp();
                    Date externalStamp = p.getTimestamp();
                    
                    if( internalStamp.before(externalStamp) ) {
                        this.presences.put(p.getSessionId(), p);
                    }
                }
                else {
                    this.presences.put(p.getSessionId(), p);
                }
            }
        }
        catch(DaoException e)
        {
            Log.getLog(PresenceService.class).error(e);
            throw new PresenceException(e.getMessage(), e);
        }
    }
    
    /**
     * Synchronizes the internal Map used to store presences and the store database table.
     * The service will update timestamps in the store for presences that exist in both store and
     * Map where the store is behind, drop the entries in the Map that are not in the store, and
     * optionally purge expired entries in the store.
     */
    public void synchronize() throws PresenceException
    {
        try
        {
            PresenceDao presenceDao = (PresenceDao)this.getDao();
            
            Collection presenceCollection = presenceDao.selectAllPresence();
            // Keyed by session id, the same as the presences map.
            Map stored = new HashMap();
            
            Iterator i = presenceCollection.iterator();
            while( i.hasNext() )
            {
                Presence p = (Presence)i.next();
                stored.put(p.getSessionId(), p);
            }
            
            Map synchronization = new HashMap();
            // Removing through the iterator also removes from presences. Calling presences.remove
            // inside this loop would throw ConcurrentModificationException.
            synchronized( this.presences )
            {
                i = this.presences.keySet().iterator();
                while( i.hasNext() )
                {
                    String key = (String)i.next();
                    Presence p = (Presence)this.presences.get(key);
                
                    // Colate timestamps.
                    if( stored.containsKey(key) )
                    {
                        Date storedStamp = ((Presence)stored.get(key)).getTimestamp();
                    
                        // Store is behind their online session.
                        if( storedStamp.before(p.getTimestamp()) ) {
                            // Pushes the map's newer timestamp, as set by updateTimestamp, to the
                            // database.
                            synchronization.put(p, SYNCHRONIZATION_ACTION_UPDATE);
                        }
                    }
                    else {
                        // The store did not record this presence.
                        i.remove();
                    }
                }
            }
            
            /* Purge stored sessions that have not been updated within the timeout.
             * This is only done when the checker is enabled.
             */
            if( this.isChecker() )
            {
                // Rows stamped before now minus timeoutLength minutes are deleted. With 30, at
                // 10:00 any row stamped before 09:30 goes. Only the store is touched; the map
                // entry is dropped on the next synchronize, once the row is gone.
                Calendar expiryCalendar = Calendar.getInstance();
                expiryCalendar.add(Calendar.MINUTE, -this.timeoutLength);
                Date expired = expiryCalendar.getTime();
                i = stored.keySet().iterator();
                while( i.hasNext() )
                {
                    String session = (String)i.next();
                    Presence p = (Presence)stored.get(session);
                    Date timestamp = p.getTimestamp();
                    
                    if( timestamp.before(expired) ) {
                        synchronization.put(stored.get(session), SYNCHRONIZATION_ACTION_DELETE);
                    }
                }
            }

            // Every failure, DAO or otherwise, is rethrown as PresenceException.
            presenceDao.synchronize(synchronization);
        }
        catch(Exception e)
        {
            Log.getLog(PresenceService.class).error(e);
            throw new PresenceException(e.getMessage(), e);
        }
    }

    /**
     * Determines if a user session has been kicked.
     * <BR/>
     * <BR/>
     * <STRONG>NOTE:</STRONG> if kick behavior is turned on(ConcurrentLogin = false) then
     * existing presences of the user are marked with the kick state at login and this check
     * will return true for them.
     */
     public boolean isKick(String userId, String sessionId) throws PresenceException
    {
        PresenceDao presenceDao = (PresenceDao)this.getDao();

        try
        {
            boolean kick = false;

            // With concurrent logins on, nothing is ever marked kicked, so this returns false
            // without a query.
            if( !this.isConcurrentLogin() ) {

                DaoQuery query = new DaoQuery();
                query.addProperty(new OperatorEquals("userId", userId, "AND"));
                query.addProperty(new OperatorEquals("sessionId", sessionId, "AND"));
                query.addProperty(new OperatorEquals("state", STATE_KICK, "AND"));

                // Any row for this user and session in the kick state means kicked. A session
                // without a row counts as not kicked.
                Collection presence = presenceDao.selectPresence(query, 0, 1, null, false);
                
                if( presence.iterator().hasNext() ){
                    kick = true;
                }
            }

            return kick;
        }
        catch(DaoException e)
        {
            Log.getLog(PresenceService.class).error(e);
            throw new PresenceException(e.getMessage(), e);
        }
    }

    /**
     * Updates the timestamp of the presence represented by "presence" to the current date as
     * in the Java representation of a date.  It will also update the database at the next
     * synchronization.
     *
     * @param presence The presence whose timestamp to update.
     */
    public void updateTimestamp(Presence presence) throws PresenceException
    {
        // Only the map changes; the database gets the new stamp on the next synchronize, when the
        // stored one is older. Unknown sessions are ignored. The argument is changed only when it
        // is the map's own instance.
        Presence p = (Presence)this.presences.get(presence.getSessionId());
        if( p != null ) {
            p.setTimestamp(new Date());
        }
    }
    
    
    /**
     * The state is a placeholder that login replaces with STATE_LOGGED.
     */
    private Presence assemblePresence(String userID, String username, String sessionID, String remoteAddress)
    {
        Presence onlineUser = new Presence();
        onlineUser.setApplicationId(this.getApplicationId());
        onlineUser.setIpAddress(remoteAddress);
        onlineUser.setSessionId(sessionID);
        onlineUser.setState(" ");
        onlineUser.setTimestamp(new Date());
        onlineUser.setUserId(userID);
        onlineUser.setUsername(username);
        
        return onlineUser;
    }

    /**
     * Returns the application Id to use.
     *
     * @return String The Id of the application.
     */
    public String getApplicationId()
    {
        return this.applicationId;
    }

    /**
     * Sets the application Id to use.
     *
     * @param applicationId The Id of the application.
     */
    public void setApplicationId(String applicationId)
    {
        this.applicationId = applicationId;
    }

    /**
     * Returns true if concurrent logins are turned on, false otherwise.  When concurrent logins
     * are turned on, users will not be kicked out upon other logins using the same account.
     *
     * @return boolean True if concurrent logins are enabled, false otherwise.
     */
    public boolean isConcurrentLogin()
    {
        return this.concurrentLogin;
    }

    /**
     * Sets the concurrent login option to enabled or disabled.  When concurrent logins
     * are turned on, users will not be kicked out upon other logins using the same account.
     *
     * @param concurrentLogin True if concurrent logins are enabled, false otherwise.
     */
    public void setConcurrentLogin(boolean concurrentLogin)
    {
        this.concurrentLogin = concurrentLogin;
    }

    /**
     * If the expiry checker is enabled.  When enabled, the purging mechanism will be turned on
     * and entries in the database that has not been updated for a period of X minutes will be
     * removed where the expiration timeout (in minutes) is set by the service property as specified
     * by the timeoutLength property.
     *
     * @return True if the expiry checker is enabled, false otherwise.
     */
    public boolean isChecker()
    {
        return this.checker;
    }

    /**
     * If the expiry checker is enabled.  When enabled, the purging mechanism will be turned on
     * and entries in the database that has not been updated for a period of X minutes will be
     * removed where the expiration timeout (in minutes) is set by the service property as specified
     * by the timeoutLength property.
     *
     * @param checker True if the expiry checker is enabled, false otherwise.
     */
    public void setChecker(boolean checker)
    {
        this.checker = checker;
    }

    /**
     * Returns the time length (in minutes) before a session entry is flagged as expired.  This
     * property will be used by the purging mechanism as described by setChecker().
     * 
     * @return The amount of time before a session is flagged as expired.
     */
    public int getTimeoutLength()
    {
        return this.timeoutLength;
    }

    /**
     * Sets the amount of time (in minutes) before a session entry is flagged as expired.  This
     * property will be used by the purging mechanism as decribed by setChecker().
     * 
     * @param timeoutLength The amount of time before a session is flagged as expired.
     */
    public void setTimeoutLength(int timeoutLength)
    {
        this.timeoutLength = timeoutLength;
    }

    /**
     * Returns the time length (in milliseconds) between successive cycles of synchronization.
     * This property will be used by the SyncDaemon.
     *
     * @return The amount of time (in milliseconds) between successive cycles of synchronization.
     */
    public long getDaemonDelay()
    {
        return this.daemonDelay;
    }

    /**
     * Sets the amount of time (in milliseconds) between successive cycles of synchronization.
     * This property will be used by the SyncDaemon.
     *
     * @param daemonDelay The amount of time (in milliseconds) between successive cycles of synchronization.
     */
    public void setDaemonDelay(long daemonDelay)
    {
        this.daemonDelay = daemonDelay;
    }

    /**
     * Returns the SyncDaemon object used in the service.
     *
     * @return The current SyncDaemon object.
     */
    public SyncDaemon getDaemon()
    {
        return this.daemon;
    }

    /**
     * Sets the SyncDaemon object used in the service.
     *
     * @param daemon The new SyncDaemon object to use.
     */
    public void setDaemon(SyncDaemon daemon)
    {
        this.daemon = daemon;
    }

    /**
     * Returns the internal data structure used to keep track of presences, or in other words
     * the list of logged in users.
     *
     * @return The data structure of logged in users.
     */
    public Map getPresences()
    {
        return this.presences;
    }

    /**
     * Sets the internal data structure used to keep track of presences, or in other words
     * the list of logged in users.
     *
     * @param presences The data structure of logged in users.
     */
    public void setPresences(Map presences)
    {
        this.presences = presences;
    }
    
    /**
     * Returns the PresenceListener object.
     * 
     * @return The PresenceListener object.
     */
    public PresenceListener getListener()
    {
        return listener;
    }

    /**
     * Sets a PresenceListener object.
     * 
     * @param listener The PresenceListener to use.
     */
    public void setListener(PresenceListener listener)
    {
        this.listener = listener;
    }

}
