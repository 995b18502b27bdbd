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
    private SchedulingService schedServ;
    private Log logger = Log.getLog(getClass());

    public void setUp() throws ConfigException
    {
        //CONFIGURE APPLICATION
        Application app = Application.getInstance();
        // This is null if no scheduling service is registered. testSecondly only logs that case.
        schedServ = (SchedulingService)app.getService(SchedulingService.class);
    }

    /**
     * Tests scheduling a job at seconds level of recurrence
     */
    public void testSecondly() throws SchedulingException
    {
        try {
            logger.info("Testing Scheduling - SEC");

            // Execution continues even when the service is null. The resulting exception is caught
            // below and only logged.
            if (schedServ == null) {
                logger.error("Scheduling service is not available!");
            }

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
            schedServ.startScheduler();
            // Removes a schedule left behind by an earlier run before scheduling again.
            schedServ.unscheduleJob(jobSched); //REMOVE OLD SCHEDULE
            // After scheduling, the test waits 10 seconds for the job to fire, then unschedules it
            // so it stops running.
            date = schedServ.scheduleJob(jobTask, jobSched);
            logger.info("Job has been scheduled on " + date);

            //PAUSE FOR 10 seconds
            Thread.sleep(10000);

            //RELEASE SCHEDULE
            schedServ.unscheduleJob(jobSched);
        }
        catch (Exception ex) {
            // Every exception is logged and swallowed, so this test never fails on scheduling
            // errors.
            logger.error("Error in scheduling test: " + ex.toString(), ex);
        }
    }
    public void testMinutely() throws SchedulingException {

    }

    public void testHourly() throws SchedulingException {

    }
    public void testDaily() throws SchedulingException {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        JobSchedule jobSched = new JobSchedule("dailySchedule", JobSchedule.DAILY);
        jobSched.setGroup("test");
        jobSched.setStartTime(tomorrow.getTime());
        jobSched.setHour(6);
        jobSched.setMinute(30);
        jobSched.setRepeatCount(JobSchedule.REPEAT_INDEFINITELY);
        RecordingJobTask jobTask = new RecordingJobTask();
        jobTask.setName("dailySchedule");
        jobTask.setGroup("test");
        schedServ.deleteJobTask(jobTask);

        Date first = schedServ.scheduleJob(jobTask, jobSched);
        tomorrow.set(Calendar.HOUR_OF_DAY, 6);
        tomorrow.set(Calendar.MINUTE, 30);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
        assertEquals(tomorrow.getTime(), first);
        schedServ.deleteJobTask(jobTask);
    }

    public void testWeekly() throws SchedulingException {

    }

    public void testMonthly() throws SchedulingException {
        JobSchedule jobSched = new JobSchedule("monthlySchedule", JobSchedule.MONTHLY);
        jobSched.setGroup("test");
        jobSched.setMinute(30);
        jobSched.setHour(9);
        jobSched.setDayOfMonth(15);
        jobSched.setMonth(JobSchedule.JAN);
        jobSched.setRepeatCount(JobSchedule.REPEAT_INDEFINITELY);
        RecordingJobTask jobTask = new RecordingJobTask();
        jobTask.setName("monthlySchedule");
        jobTask.setGroup("test");
        schedServ.deleteJobTask(jobTask);

        Date first = schedServ.scheduleJob(jobTask, jobSched);
        Calendar expected = Calendar.getInstance();
        expected.set(Calendar.DAY_OF_MONTH, 15);
        expected.set(Calendar.HOUR_OF_DAY, 9);
        expected.set(Calendar.MINUTE, 30);
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        if (!expected.getTime().after(jobSched.getStartTime())) {
            expected.add(Calendar.MONTH, 1);
        }
        assertEquals(expected.getTime(), first);
        schedServ.deleteJobTask(jobTask);
    }

    public void testScheduledJobTaskRunsWithItsData() throws Exception {
        RecordingJobTask jobTask = new RecordingJobTask();
        jobTask.setName("recordingJob");
        jobTask.setGroup("test");
        String marker = UuidGenerator.getInstance().getUuid();
        jobTask.getJobTaskData().put("marker", marker);
        JobSchedule jobSched = new JobSchedule("recordingJob", JobSchedule.SECONDLY);
        jobSched.setGroup("test");
        schedServ.deleteJobTask(jobTask);

        assertNotNull(schedServ.scheduleJob(jobTask, jobSched));
        for (int i = 0; i < 100 && !RecordingJobTask.markers.contains(marker); i++) {
            Thread.sleep(100);
        }
        assertTrue(RecordingJobTask.markers.contains(marker));
    }

    public void testUnscheduleAndDeleteJob() throws SchedulingException {
        Calendar nextYear = Calendar.getInstance();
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
        assertEquals(1, schedServ.getScheduleNamesForJobTask("pendingJob", "test").length);

        assertTrue(schedServ.unscheduleJob(jobSched));
        assertFalse(Arrays.asList(schedServ.getJobScheduleNames("test")).contains("pendingSchedule"));

        assertNotNull(schedServ.scheduleJob(jobTask, secondSched));
        assertTrue(schedServ.deleteJobTask(jobTask));
        assertNull(schedServ.getJobTask("pendingJob", "test"));
        assertFalse(Arrays.asList(schedServ.getJobScheduleNames("test")).contains("pendingSchedule2"));
    }

    /**
     * Records the marker of each run.
     */
    public static class RecordingJobTask extends BaseJob {
        static Set markers = Collections.synchronizedSet(new HashSet());

        public void execute(JobTaskExecutionContext context) throws SchedulingException {
            markers.add(context.getJobTaskData().getString("marker"));
        }
    }

    public void testYearly() throws SchedulingException {

    }

    public void testCustom() throws SchedulingException {

    }
}
