/*
 * Tests SchedulingService by scheduling jobs under JobSchedules of each recurrence kind and
 * checking the first fire time it returns, by running a real job, and by unscheduling and deleting
 * jobs. setUp fetches the service from the Application singleton before each test. Most recurrence
 * tests go through schedule(), which schedules a job in group "test" and deletes it straight away,
 * so only the returned date is compared. Expected dates are built with Calendar in the default
 * time zone, mostly based on tomorrow so that the start time lies in the future. RecordingJobTask
 * stores each run's marker in a static set that a test polls.
 */
package test.kacang.services.scheduling;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kacang.Application;
import kacang.runtime.config.ConfigException;
import kacang.services.scheduling.BaseJob;
import kacang.services.scheduling.JobSchedule;
import kacang.services.scheduling.JobTaskExecutionContext;
import kacang.services.scheduling.SchedulingException;
import kacang.services.scheduling.SchedulingService;
import kacang.util.JUnitTestCase;
import kacang.util.Log;
import kacang.util.UuidGenerator;

/**
 * Unit tests for scheduling service <strong>SchedulingService</strong>.<br/>
 *
 */
public class TestSchedulingService extends JUnitTestCase
{
    /**
     * Filled in by setUp before each test method runs.
     */
    private SchedulingService schedServ;
    private Log logger = Log.getLog(getClass());

    public void setUp() throws ConfigException
    {
        //CONFIGURE APPLICATION
        Application app = Application.getInstance();
        // This is null if no scheduling service is registered, and every test then fails.
        schedServ = (SchedulingService)app.getService(SchedulingService.class);
    }

    /**
     * Tests scheduling a job at seconds level of recurrence
     */
    public void testSecondly() throws Exception
    {
        logger.info("Testing Scheduling - SEC");

        //CREATE A SCHEDULE
        JobSchedule jobSched = new JobSchedule("secondlySchedule", "SEC");
        // Repeats without end at an interval of 1 in the schedule's recurrence unit.
        jobSched.setRepeatCount(JobSchedule.REPEAT_INDEFINITELY);
        jobSched.setRepeatInterval(1);

        //CREATE AND SCHEDULE A JOB
        DumbJobTask jobTask = new DumbJobTask();
        jobTask.setName("testSecondly");

        //REGISTER THE JOB TO THE SCHEDULE
        Date date = null;
        // The scheduler is started here; the other tests call scheduleJob without starting it
        // themselves.
        schedServ.startScheduler();
        // Removes a schedule left behind by an earlier run before scheduling again.
        schedServ.unscheduleJob(jobSched); //REMOVE OLD SCHEDULE
        // After scheduling, the test waits 10 seconds for the job to fire, then unschedules it
        // so it stops running.
        date = schedServ.scheduleJob(jobTask, jobSched);
        assertNotNull(date);
        logger.info("Job has been scheduled on " + date);

        //PAUSE FOR 10 seconds
        Thread.sleep(10000);

        //RELEASE SCHEDULE
        assertTrue(schedServ.unscheduleJob(jobSched));
    }

    /**
     * Schedules a job of the test group and gives its first fire time.
     */
    private Date schedule(JobSchedule jobSched) throws SchedulingException {
        jobSched.setGroup("test");
        RecordingJobTask jobTask = new RecordingJobTask();
        jobTask.setName(jobSched.getName());
        jobTask.setGroup("test");
        // Deleting first clears a job with the same name and group left by an earlier run, so
        // scheduleJob can register it again.
        schedServ.deleteJobTask(jobTask);
        Date first = schedServ.scheduleJob(jobTask, jobSched);
        // Deleting right after scheduling leaves nothing behind to fire; the caller needs only the
        // first fire time.
        schedServ.deleteJobTask(jobTask);
        return first;
    }

    /**
     * Returns the current date plus one day at the given time, with milliseconds cleared so it can
     * equal a computed fire Date. For example, called on day N at 14:03:27.512, tomorrowAt(6, 10,
     * 0) gives day N+1 at 06:10:00.000.
     */
    private Calendar tomorrowAt(int hour, int minute, int second) {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, hour);
        tomorrow.set(Calendar.MINUTE, minute);
        tomorrow.set(Calendar.SECOND, second);
        tomorrow.set(Calendar.MILLISECOND, 0);
        return tomorrow;
    }

    /**
     * With a start of 06:10:00 and second 15, the first fire expected is 06:10:15 on the same day,
     * the first matching second after the start. The interval of 5 does not shift that first time.
     */
    public void testMinutely() throws SchedulingException {
        Calendar start = tomorrowAt(6, 10, 0);
        JobSchedule jobSched = new JobSchedule("minutelySchedule", JobSchedule.MINUTELY);
        jobSched.setStartTime(start.getTime());
        jobSched.setSecond(15);
        jobSched.setRepeatCount(JobSchedule.REPEAT_INDEFINITELY);
        jobSched.setRepeatInterval(5);
        assertEquals(tomorrowAt(6, 10, 15).getTime(), schedule(jobSched));
    }

    /**
     * With a start of 06:10:40 and minute 20, the expected first fire is 06:20:00, the next time
     * at minute 20 with the seconds at zero.
     */
    public void testHourly() throws SchedulingException {
        JobSchedule jobSched = new JobSchedule("hourlySchedule", JobSchedule.HOURLY);
        jobSched.setStartTime(tomorrowAt(6, 10, 40).getTime());
        jobSched.setMinute(20);
        jobSched.setRepeatCount(JobSchedule.REPEAT_INDEFINITELY);
        assertEquals(tomorrowAt(6, 20, 0).getTime(), schedule(jobSched));
    }
    /**
     * With a start at midnight tomorrow and hour 6, minute 30, the first fire is expected at
     * 06:30:00 that same day.
     */
    public void testDaily() throws SchedulingException {
        JobSchedule jobSched = new JobSchedule("dailySchedule", JobSchedule.DAILY);
        jobSched.setStartTime(tomorrowAt(0, 0, 0).getTime());
        jobSched.setHour(6);
        jobSched.setMinute(30);
        jobSched.setRepeatCount(JobSchedule.REPEAT_INDEFINITELY);
        assertEquals(tomorrowAt(6, 30, 0).getTime(), schedule(jobSched));
    }

    public void testWeekly() throws SchedulingException {
        JobSchedule jobSched = new JobSchedule("weeklySchedule", JobSchedule.WEEKLY);
        jobSched.setStartTime(tomorrowAt(0, 0, 0).getTime());
        jobSched.setDayOfWeek(JobSchedule.WEDNESDAY);
        jobSched.setHour(8);
        jobSched.setMinute(45);
        jobSched.setRepeatCount(JobSchedule.REPEAT_INDEFINITELY);
        Calendar expected = tomorrowAt(8, 45, 0);
        // The loop steps forward one day at a time from tomorrow at 08:45 until it reaches a
        // Wednesday. If tomorrow is a Friday, it moves five days; if tomorrow is already a
        // Wednesday, it does not move.
        while (expected.get(Calendar.DAY_OF_WEEK) != Calendar.WEDNESDAY) {
            expected.add(Calendar.DATE, 1);
        }
        assertEquals(expected.getTime(), schedule(jobSched));
    }

    public void testMonthly() throws SchedulingException {
        JobSchedule jobSched = new JobSchedule("monthlySchedule", JobSchedule.MONTHLY);
        jobSched.setMinute(30);
        jobSched.setHour(9);
        jobSched.setDayOfMonth(15);
        jobSched.setMonth(JobSchedule.JAN);
        jobSched.setRepeatCount(JobSchedule.REPEAT_INDEFINITELY);
        Date first = schedule(jobSched);
        // No start time is set, so the expected date is compared with whatever start time the
        // schedule holds after scheduling. It is the 15th of the current month at 09:30, and the
        // JAN month set above plays no part in it.
        Calendar expected = Calendar.getInstance();
        expected.set(Calendar.DAY_OF_MONTH, 15);
        expected.set(Calendar.HOUR_OF_DAY, 9);
        expected.set(Calendar.MINUTE, 30);
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        // If that time is not after the start, the next month's 15th is expected. For example, a
        // start on the 20th gives the 15th of the following month. Every month has a 15th, so
        // adding a month never shifts the day.
        if (!expected.getTime().after(jobSched.getStartTime())) {
            expected.add(Calendar.MONTH, 1);
        }
        assertEquals(expected.getTime(), first);
    }

    public void testScheduledJobTaskRunsWithItsData() throws Exception {
        RecordingJobTask jobTask = new RecordingJobTask();
        jobTask.setName("recordingJob");
        jobTask.setGroup("test");
        // A fresh UUID marker makes the job's run recognisable apart from runs of earlier tests.
        String marker = UuidGenerator.getInstance().getUuid();
        jobTask.getJobTaskData().put("marker", marker);
        JobSchedule jobSched = new JobSchedule("recordingJob", JobSchedule.SECONDLY);
        jobSched.setGroup("test");
        schedServ.deleteJobTask(jobTask);

        assertNotNull(schedServ.scheduleJob(jobTask, jobSched));
        // Polls up to 100 times at 100 ms, about 10 seconds in all, for the job to record the
        // marker, and stops early once it appears.
        for (int i = 0; i < 100 && !RecordingJobTask.markers.contains(marker); i++) {
            Thread.sleep(100);
        }
        assertTrue(RecordingJobTask.markers.contains(marker));
    }

    public void testUnscheduleAndDeleteJob() throws SchedulingException {
        Calendar nextYear = Calendar.getInstance();
        // Both schedules start a year ahead, so no job fires while the test runs.
        nextYear.add(Calendar.YEAR, 1);
        RecordingJobTask jobTask = new RecordingJobTask();
        jobTask.setName("pendingJob");
        jobTask.setGroup("test");
        JobSchedule jobSched = new JobSchedule("pendingSchedule", JobSchedule.DAILY);
        jobSched.setGroup("test");
        jobSched.setStartTime(nextYear.getTime());
        jobSched.setRepeatCount(JobSchedule.REPEAT_INDEFINITELY);
        JobSchedule secondSched = new JobSchedule("pendingSchedule2", JobSchedule.DAILY);
        secondSched.setGroup("test");
        secondSched.setStartTime(nextYear.getTime());
        schedServ.deleteJobTask(jobTask);
        assertNotNull(schedServ.scheduleJob(jobTask, jobSched));
        // After one scheduleJob call the job is expected to have exactly one schedule name.
        assertEquals(1, schedServ.getScheduleNamesForJobTask("pendingJob", "test").length);

        assertTrue(schedServ.unscheduleJob(jobSched));
        // Unscheduling must also remove the schedule's name from the group's list.
        assertFalse(Arrays.asList(schedServ.getJobScheduleNames("test")).contains("pendingSchedule"));

        assertNotNull(schedServ.scheduleJob(jobTask, secondSched));
        // Deleting the job is expected to remove the schedule it still had, not only the job
        // itself.
        assertTrue(schedServ.deleteJobTask(jobTask));
        assertNull(schedServ.getJobTask("pendingJob", "test"));
        assertFalse(Arrays.asList(schedServ.getJobScheduleNames("test")).contains("pendingSchedule2"));
        // A lookup of the removed schedule is expected to return a schedule named "dummy" rather
        // than null.
        assertEquals("dummy", schedServ.getJobSchedule("pendingSchedule2", "test").getName());

        RecordingJobTask stateful = new StatefulJobTask();
        stateful.setName("statefulJob");
        stateful.setGroup("test");
        schedServ.deleteJobTask(stateful);
        assertNotNull(schedServ.scheduleJob(stateful, secondSched));
        // A job made stateful is expected to be stored as non-volatile.
        assertFalse(schedServ.getJobTask("statefulJob", "test").isVolatile());
        assertTrue(schedServ.deleteJobTask(stateful));
    }

    /**
     * Records the marker of each run.
     */
    public static class RecordingJobTask extends BaseJob {
        /**
         * Static, so every instance and run adds to one shared set. It is synchronized so that
         * execute and the test's polling can use it at the same time.
         */
        static Set markers = Collections.synchronizedSet(new HashSet());

        public void execute(JobTaskExecutionContext context) throws SchedulingException {
            // Adds the "marker" value from the data attached to the job, so a test can check that
            // its own job ran with its own data.
            markers.add(context.getJobTaskData().getString("marker"));
        }
    }

    public static class StatefulJobTask extends RecordingJobTask {
        public StatefulJobTask() {
            // Set in the constructor so each instance is already stateful when it is scheduled.
            makeStateful(true);
        }
    }

    public void testYearly() throws SchedulingException {
        JobSchedule jobSched = new JobSchedule("yearlySchedule", JobSchedule.YEARLY);
        jobSched.setMinute(30);
        jobSched.setHour(9);
        jobSched.setDayOfMonth(15);
        jobSched.setMonth(JobSchedule.JUN);
        jobSched.setRepeatCount(JobSchedule.REPEAT_INDEFINITELY);
        Calendar expected = Calendar.getInstance();
        expected.set(Calendar.MONTH, Calendar.JUNE);
        expected.set(Calendar.DAY_OF_MONTH, 15);
        expected.set(Calendar.HOUR_OF_DAY, 9);
        expected.set(Calendar.MINUTE, 30);
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        // June 15 at 09:30 in the current year is expected unless it is not after the start time,
        // in which case the same date next year is expected. For example, a run in July expects
        // June 15 of the following year.
        if (!expected.getTime().after(jobSched.getStartTime())) {
            expected.add(Calendar.YEAR, 1);
        }
        assertEquals(expected.getTime(), schedule(jobSched));
    }

    public void testCustom() throws SchedulingException {
        // scheduleJob has no branch of its own for a custom schedule: it is refused
        assertNull(schedule(new JobSchedule("customSchedule", JobSchedule.CUSTOM)));
        // The refused custom schedule must not be registered under the test group either.
        assertFalse(Arrays.asList(schedServ.getJobScheduleNames("test")).contains("customSchedule"));
    }
}
