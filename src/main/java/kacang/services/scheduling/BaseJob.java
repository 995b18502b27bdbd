/*
 * Bridges Quartz to JobTask: Quartz calls execute with its own context, which is wrapped in a
 * JobTaskExecutionContext and handed to the subclass's execute.
 */
package kacang.services.scheduling;

import kacang.util.Log;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * This class will be called by the scheduler to execute the JobTask.
 *
 */


public abstract class BaseJob extends JobTask implements Job  {

  private Log logger = Log.getLog(getClass());

  public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
    try {
      JobTaskExecutionContext context = new JobTaskExecutionContext(jobExecutionContext);
      execute(context);
    }
    catch(SchedulingException e){
      // A failing task is only logged, so Quartz sees the run as finished and gets no
      // JobExecutionException.
      logger.error(e.getMessage(), e);
    }
  }

  public abstract void execute(JobTaskExecutionContext context) throws SchedulingException;

}
