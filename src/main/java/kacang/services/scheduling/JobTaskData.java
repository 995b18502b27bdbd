package kacang.services.scheduling;

import java.util.Map;

import org.quartz.JobDataMap;

/**
 * The data a job task carries to its execution, kept with the job by Quartz.
 */
public class JobTaskData extends JobDataMap {

    public JobTaskData() {
        super();
    }

    public JobTaskData(Map map) {
        super(map);
    }
}
