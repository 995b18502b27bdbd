/*
 * A job whose execute does nothing; it only carries a group and a name, which it joins into an id
 * of the form group.name and splits back out of one.
 */
package kacang.services.scheduling.ui;

import kacang.services.scheduling.BaseJob;
import kacang.services.scheduling.JobTaskExecutionContext;
import kacang.services.scheduling.SchedulingException;

public class DummyJob extends BaseJob {

    public static final String SEPARATOR = ".";

    public String getId() {
        return getGroup() + SEPARATOR + getName();
    }


    /**
     * Splits at the first dot, so "a.b.c" gives group "a" and name "b.c". An id with no dot makes
     * indexOf return -1, and substring(0, -1) then throws StringIndexOutOfBoundsException.
     */
    public void setId(String id) {
        int i = id.indexOf(SEPARATOR);
        String group = id.substring(0,i);
        String name = id.substring(i+1);
        setGroup(group);
        setName(name);
    }

    public void execute(JobTaskExecutionContext context) throws SchedulingException {
    }


}
