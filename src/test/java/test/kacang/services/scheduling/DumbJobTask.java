/*
 * Test job that logs the current time at info level each time execute is called, and does nothing
 * else.
 */
package test.kacang.services.scheduling;

import java.util.Date;

import kacang.services.scheduling.BaseJob;
import kacang.services.scheduling.JobTaskExecutionContext;
import kacang.services.scheduling.SchedulingException;
import kacang.util.Log;

public class DumbJobTask extends BaseJob
{
    public void execute(JobTaskExecutionContext jobExecution) throws SchedulingException
    {
        Log log = Log.getLog(getClass());
        // The date is read at each call, so each log line shows when that run happened.
        log.info("~~~~~~~~~~ Current time is = " + new Date() + " ~~~~~~~~~~");
    }
}
