package kacang.services.presence;

import kacang.Application;
import kacang.util.Log;

/**
* The SyncDaemon handles the synchronization of the PresenceService object's data.  It is
* designed to operate in the background continuously unless stopped.
*/
public class SyncDaemon implements Runnable {
    private long sleep;
    private volatile boolean run;
    private Thread thread;

    public SyncDaemon(long sleep) {
        this.sleep = sleep;
        this.thread = new Thread(this);
        // A daemon thread, so it does not keep the JVM running at shutdown.
        this.thread.setDaemon(true);
        this.run = true;
    }
    
    /**
     * Continously loop and synchronize the database and internal HashMap.
     */
    public void run() {
        // setRun(false) is only checked here, so the loop ends after the current cycle and its
        // sleep.
        while ( run ) {
            PresenceService presenceService = (PresenceService)Application.getInstance().getService(PresenceService.class);
            
            try {
                // Synchronize runs first, pushing newer map stamps and dropping map entries with
                // no row; refresh then pulls in rows the map lacks. Both share one try, so a
                // failed synchronize skips that cycle's refresh.
                presenceService.synchronize();
                presenceService.refresh();
            }
            catch ( PresenceException e ) {
                Log.getLog(SyncDaemon.class).error(e);
            }
            
            try {
                // sleep is read on each cycle, so setSleep takes effect at the next wait.
                Thread.sleep(this.sleep);
            }
            catch ( InterruptedException e ) {
                Log.getLog(SyncDaemon.class).error(e);
                // An interrupt ends the thread for good; nothing here restarts it.
                break;
            }
        }
    }
    
    /**
     * Starts the service's thread.
     */
    public void start() {
        // A Thread can be started only once; a second call throws IllegalThreadStateException.
        this.thread.start();
    }

    /**
     * Returns the amount of time the SyncDeamon will sleep between synchronization cycles - in milliseconds.
     *
     * @return long The amount of time to sleep in between synchronization/refresh cycles in milliseconds.
     */
    public long getSleep() {
        return this.sleep;
    }

    /**
     * Sets the amount of time the SyncDeamon will sleep between synchronization cycles - in milliseconds.
     *
     * @param sleep The amount of time to sleep in between synchronization/refresh cycles in milliseconds.
     */
    public void setSleep(long sleep) {
        this.sleep = sleep;
    }

    /**
     * Returns true if the SyncDaemon is still set to run.
     *
     * @return boolean True if running, false otherwise.
     */
    public boolean isRun() {
        return this.run;
    }

    /**
     * Sets the run condition of the SyncDaemon.
     *
     * @param run True if running, false otherwise.
     */
    public void setRun(boolean run) {
        this.run = run;
    }

    /**
     * Returns the service's thread for further manipulation.
     *
     * @return Thread The thread controlling the SyncDeamon.
     */
    public Thread getThread() {
        return this.thread;
    }

    /**
     * Sets the service's thread for further manipulation.
     *
     * @param thread The thread controlling the SyncDeamon.
     */
    public void setThread(Thread thread) {
        this.thread = thread;
    }
}
