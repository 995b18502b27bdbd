package kacang.services.scheduling;

import org.quartz.JobExecutionContext;

/**
 * What a job task sees when it runs: the data kept with its job.
 */
public class JobTaskExecutionContext {
    private JobExecutionContext context;
    private JobTaskData jobTaskData;

    public JobTaskExecutionContext(JobExecutionContext context) {
        this.context = context;
        this.jobTaskData = new JobTaskData(context.getJobDetail().getJobDataMap());
    }

    public JobExecutionContext getJobExecutionContext() {
        return context;
    }

    public JobTaskData getJobTaskData() {
        return jobTaskData;
    }
}
