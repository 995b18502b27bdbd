package test.kacang.services.scheduling;

import java.util.Date;

import kacang.Application;
import kacang.runtime.config.ConfigException;
import kacang.services.scheduling.JobSchedule;
import kacang.services.scheduling.SchedulingException;
import kacang.services.scheduling.SchedulingService;
import kacang.util.JUnitTestCase;
import kacang.util.Log;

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

    }

    public void testWeekly() throws SchedulingException {

    }

    public void testMonthly() throws SchedulingException {

    }

    public void testYearly() throws SchedulingException {

    }

    public void testCustom() throws SchedulingException {

    }
}
