/*
 * Builds the database schema for a Quartz-style persistent scheduler store in one call to init().
 * It creates a job table, then listener and trigger tables keyed to it, then per-type trigger
 * detail tables keyed to the trigger table, then standalone calendar, paused-group, fired-trigger,
 * scheduler-state and lock tables, and finally inserts the fixed lock rows. Every statement goes
 * through the inherited update with null as its second argument. They run in an order that creates
 * each referenced table before any table whose foreign key points at it. The DDL uses MySQL-style
 * types such as LONGBLOB and BIGINT(13).
 */
package kacang.services.scheduling;

import kacang.model.DaoException;
import kacang.model.DataSourceDao;

/**
 * Holds no state of its own; all work goes through the update method inherited from DataSourceDao.
 */
public class SchedulingDao extends DataSourceDao {

    /**
     * The CREATE TABLE statements have no IF NOT EXISTS clause, so running init against a database
     * that already has these tables asks the database to create them again.
     */
    public void init() throws DaoException {

        // Root table: a job is identified by the pair JOB_NAME, JOB_GROUP, and the listener and
        // trigger tables below reference that pair, so this table must be created first. JOB_DATA
        // is a nullable LONGBLOB, so a job may have no data at all.
        update("CREATE TABLE QRTZ_JOB_DETAILS\n" +
          "  (\n" +
          "    JOB_NAME  VARCHAR(80) NOT NULL,\n" +
          "    JOB_GROUP VARCHAR(80) NOT NULL,\n" +
          "    DESCRIPTION VARCHAR(120) NULL,\n" +
          "    JOB_CLASS_NAME   VARCHAR(128) NOT NULL,\n" +
          "    IS_DURABLE VARCHAR(1) NOT NULL,\n" +
          "    IS_VOLATILE VARCHAR(1) NOT NULL,\n" +
          "    IS_STATEFUL VARCHAR(1) NOT NULL,\n" +
          "    REQUESTS_RECOVERY VARCHAR(1) NOT NULL,\n" +
          "    JOB_DATA LONGBLOB NULL,\n" +
          "    PRIMARY KEY (JOB_NAME,JOB_GROUP)\n" +
          ")",null);

        // The three-column primary key allows the same listener name under different jobs but not
        // twice for one job, and the foreign key requires the job row to exist.
        update("CREATE TABLE QRTZ_JOB_LISTENERS\n" +
          "  (\n" +
          "    JOB_NAME  VARCHAR(80) NOT NULL,\n" +
          "    JOB_GROUP VARCHAR(80) NOT NULL,\n" +
          "    JOB_LISTENER VARCHAR(80) NOT NULL,\n" +
          "    PRIMARY KEY (JOB_NAME,JOB_GROUP,JOB_LISTENER),\n" +
          "    FOREIGN KEY (JOB_NAME,JOB_GROUP)\n" +
          "        REFERENCES QRTZ_JOB_DETAILS(JOB_NAME,JOB_GROUP)\n" +
          ")",null);

        // Each trigger names exactly one job through its foreign key, while one job may have
        // several triggers. CALENDAR_NAME is not declared as a foreign key to QRTZ_CALENDARS, so
        // the database does not check it.
        update("CREATE TABLE QRTZ_TRIGGERS\n" +
          "  (\n" +
          "    TRIGGER_NAME VARCHAR(80) NOT NULL,\n" +
          "    TRIGGER_GROUP VARCHAR(80) NOT NULL,\n" +
          "    JOB_NAME  VARCHAR(80) NOT NULL,\n" +
          "    JOB_GROUP VARCHAR(80) NOT NULL,\n" +
          "    IS_VOLATILE VARCHAR(1) NOT NULL,\n" +
          "    DESCRIPTION VARCHAR(120) NULL,\n" +
          "    NEXT_FIRE_TIME BIGINT(13) NULL,\n" +
          "    PREV_FIRE_TIME BIGINT(13) NULL,\n" +
          "    TRIGGER_STATE VARCHAR(16) NOT NULL,\n" +
          "    TRIGGER_TYPE VARCHAR(8) NOT NULL,\n" +
          "    START_TIME BIGINT(13) NOT NULL,\n" +
          "    END_TIME BIGINT(13) NULL,\n" +
          "    CALENDAR_NAME VARCHAR(80) NULL,\n" +
          "    MISFIRE_INSTR SMALLINT(2) NULL,\n" +
          "    PRIMARY KEY (TRIGGER_NAME,TRIGGER_GROUP),\n" +
          "    FOREIGN KEY (JOB_NAME,JOB_GROUP)\n" +
          "        REFERENCES QRTZ_JOB_DETAILS(JOB_NAME,JOB_GROUP)\n" +
          ")",null);

        // The simple, cron and blob tables reuse the trigger table's primary key as both their own
        // key and a foreign key. Each trigger therefore has at most one row in each of them, and
        // they must come after QRTZ_TRIGGERS.
        update("CREATE TABLE QRTZ_SIMPLE_TRIGGERS\n" +
          "  (\n" +
          "    TRIGGER_NAME VARCHAR(80) NOT NULL,\n" +
          "    TRIGGER_GROUP VARCHAR(80) NOT NULL,\n" +
          "    REPEAT_COUNT BIGINT(7) NOT NULL,\n" +
          "    REPEAT_INTERVAL BIGINT(12) NOT NULL,\n" +
          "    TIMES_TRIGGERED BIGINT(7) NOT NULL,\n" +
          "    PRIMARY KEY (TRIGGER_NAME,TRIGGER_GROUP),\n" +
          "    FOREIGN KEY (TRIGGER_NAME,TRIGGER_GROUP)\n" +
          "        REFERENCES QRTZ_TRIGGERS(TRIGGER_NAME,TRIGGER_GROUP)\n" +
          ")",null);

        update("CREATE TABLE QRTZ_CRON_TRIGGERS\n" +
          "  (\n" +
          "    TRIGGER_NAME VARCHAR(80) NOT NULL,\n" +
          "    TRIGGER_GROUP VARCHAR(80) NOT NULL,\n" +
          "    CRON_EXPRESSION VARCHAR(80) NOT NULL,\n" +
          "    TIME_ZONE_ID VARCHAR(80),\n" +
          "    PRIMARY KEY (TRIGGER_NAME,TRIGGER_GROUP),\n" +
          "    FOREIGN KEY (TRIGGER_NAME,TRIGGER_GROUP)\n" +
          "        REFERENCES QRTZ_TRIGGERS(TRIGGER_NAME,TRIGGER_GROUP)\n" +
          ")",null);

        update("CREATE TABLE QRTZ_BLOB_TRIGGERS\n" +
          "  (\n" +
          "    TRIGGER_NAME VARCHAR(80) NOT NULL,\n" +
          "    TRIGGER_GROUP VARCHAR(80) NOT NULL,\n" +
          "    BLOB_DATA BLOB NULL,\n" +
          "    PRIMARY KEY (TRIGGER_NAME,TRIGGER_GROUP),\n" +
          "    FOREIGN KEY (TRIGGER_NAME,TRIGGER_GROUP)\n" +
          "        REFERENCES QRTZ_TRIGGERS(TRIGGER_NAME,TRIGGER_GROUP)\n" +
          ")",null);

        // Same shape as the job listener table, but keyed to triggers: one trigger may have many
        // listeners, each name at most once.
        update("CREATE TABLE QRTZ_TRIGGER_LISTENERS\n" +
          "  (\n" +
          "    TRIGGER_NAME  VARCHAR(80) NOT NULL,\n" +
          "    TRIGGER_GROUP VARCHAR(80) NOT NULL,\n" +
          "    TRIGGER_LISTENER VARCHAR(80) NOT NULL,\n" +
          "    PRIMARY KEY (TRIGGER_NAME,TRIGGER_GROUP,TRIGGER_LISTENER),\n" +
          "    FOREIGN KEY (TRIGGER_NAME,TRIGGER_GROUP)\n" +
          "        REFERENCES QRTZ_TRIGGERS(TRIGGER_NAME,TRIGGER_GROUP)\n" +
          ")",null);

        // Calendars stand alone, keyed by name only, with the calendar itself stored as a required
        // BLOB.
        update("CREATE TABLE QRTZ_CALENDARS\n" +
          "  (\n" +
          "    CALENDAR_NAME  VARCHAR(80) NOT NULL,\n" +
          "    CALENDAR BLOB NOT NULL,\n" +
          "    PRIMARY KEY (CALENDAR_NAME)\n" +
          ")",null);

        // One row per paused trigger group; the primary key keeps a group from being recorded
        // twice.
        update("CREATE TABLE QRTZ_PAUSED_TRIGGER_GRPS\n" +
          "  (\n" +
          "    TRIGGER_GROUP  VARCHAR(80) NOT NULL, \n" +
          "    PRIMARY KEY (TRIGGER_GROUP)\n" +
          ")",null);

        // Fired entries have no foreign keys, so a row here does not depend on a matching trigger
        // or job row existing, and the job columns may be null.
        update("CREATE TABLE QRTZ_FIRED_TRIGGERS\n" +
          "  (\n" +
          "    ENTRY_ID VARCHAR(95) NOT NULL,\n" +
          "    TRIGGER_NAME VARCHAR(80) NOT NULL,\n" +
          "    TRIGGER_GROUP VARCHAR(80) NOT NULL,\n" +
          "    IS_VOLATILE VARCHAR(1) NOT NULL,\n" +
          "    INSTANCE_NAME VARCHAR(80) NOT NULL,\n" +
          "    FIRED_TIME BIGINT(13) NOT NULL,\n" +
          "    STATE VARCHAR(16) NOT NULL,\n" +
          "    JOB_NAME VARCHAR(80) NULL,\n" +
          "    JOB_GROUP VARCHAR(80) NULL,\n" +
          "    IS_STATEFUL VARCHAR(1) NULL,\n" +
          "    REQUESTS_RECOVERY VARCHAR(1) NULL,\n" +
          "    PRIMARY KEY (ENTRY_ID)\n" +
          ")",null);

        // One row per scheduler instance name, recording its last check-in time and check-in
        // interval as BIGINT numbers.
        update("CREATE TABLE QRTZ_SCHEDULER_STATE\n" +
          "  (\n" +
          "    INSTANCE_NAME VARCHAR(80) NOT NULL,\n" +
          "    LAST_CHECKIN_TIME BIGINT(13) NOT NULL,\n" +
          "    CHECKIN_INTERVAL BIGINT(13) NOT NULL,\n" +
          "    RECOVERER VARCHAR(80) NULL,\n" +
          "    PRIMARY KEY (INSTANCE_NAME)\n" +
          ")",null);

        update("CREATE TABLE QRTZ_LOCKS\n" +
          "  (\n" +
          "    LOCK_NAME  VARCHAR(40) NOT NULL, \n" +
          "    PRIMARY KEY (LOCK_NAME)\n" +
          ")",null);

        // The five lock names are inserted up front because a row lock can only be taken on a row
        // that already exists. The LOCK_NAME primary key makes the database reject a second insert
        // of the same name.
        update("INSERT INTO QRTZ_LOCKS values('TRIGGER_ACCESS')",null);
        update("INSERT INTO QRTZ_LOCKS values('JOB_ACCESS')",null);
        update("INSERT INTO QRTZ_LOCKS values('CALENDAR_ACCESS')",null);
        update("INSERT INTO QRTZ_LOCKS values('STATE_ACCESS')",null);
        update("INSERT INTO QRTZ_LOCKS values('MISFIRE_ACCESS')",null);

    }
}
