/*
 * Wraps one Quartz scheduler behind a service API for tasks (JobTask) and schedules (JobSchedule).
 * init gets the scheduler from a SchedulingFactory and starts it, and every public method then
 * works through that shared field, so init must succeed before anything else is called.
 * getJobDetail turns a task into a Quartz JobDetail for storage, and getJobTask and
 * getCurrentlyExecutingJobTasks turn stored details back into tasks. scheduleJob turns a schedule
 * into a SimpleTrigger or CronTrigger by its flag. Failures the methods catch are logged and not
 * rethrown, so callers get false, null, a placeholder or a partial result.
 */
package kacang.services.scheduling;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import kacang.services.DefaultService;
import kacang.util.Log;

import org.apache.commons.beanutils.BeanUtils;
import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.helpers.TriggerUtils;

public class SchedulingService extends DefaultService {

    /**
     * Kept from init; it is used only there, to obtain the scheduler.
     */
    private SchedulingFactory schedFact;
    /**
     * The one scheduler that every public method works through; it stays unset if init fails.
     */
    private Scheduler sched;

    /**
     * Builds the factory, takes its scheduler and starts it so that stored triggers can fire at
     * once; a failure is only logged and leaves sched unset.
     */
    public void init() {

        Log.getLog(SchedulingService.class).debug("~~~ Initiating Scheduling Service...");

        schedFact = new SchedulingFactory();

        try {
            sched = schedFact.getScheduler();
            sched.start();

            Log.getLog(SchedulingService.class).debug("~~~ Get Scheduler successful - " + sched.getClass().getName());

        }
        catch (Exception shdEx) {
            Log.getLog(SchedulingService.class).error(shdEx.getMessage(), shdEx);
        }
    }

    /**
     * Restarts firing after pauseScheduler; Quartz refuses to start a scheduler that has been shut
     * down, and that error is logged rather than thrown.
     */
    public void startScheduler() throws SchedulingException {
        try {
            sched.start();
        }
        catch (SchedulerException shdEx) {
            Log.getLog(SchedulingService.class).error(shdEx.getMessage(), shdEx);
        }
    }

    /**
     * true calls shutdown(true), which in Quartz waits for running jobs to finish before
     * returning; false calls shutdown(), which does not wait. A Quartz scheduler cannot be started
     * again after shutdown.
     */
    public void stopScheduler(boolean afterClearJobTask) throws SchedulingException {
        try {
            if (afterClearJobTask)
                sched.shutdown(afterClearJobTask);
            else
                sched.shutdown();
        }
        catch (SchedulerException shdEx) {
            Log.getLog(SchedulingService.class).error(shdEx.getMessage(), shdEx);
        }
    }

    /**
     * Puts the whole scheduler on hold; stored jobs and triggers are kept, and startScheduler lets
     * them fire again.
     */
    public void pauseScheduler() throws SchedulingException {
        try {
            sched.pause();
        }
        catch (SchedulerException shdEx) {
            Log.getLog(SchedulingService.class).error(shdEx.getMessage(), shdEx);
        }
    }

    /**
     * Stores the task as a job with no trigger; false makes Quartz reject a job of the same name
     * and group instead of replacing it. Quartz also accepts a job without a trigger only when it
     * is durable, and either rejection is only logged.
     */
    public void addJobTask(JobTask jobTask) throws SchedulingException {
        try {
            sched.addJob(getJobDetail(jobTask), false);
        }
        catch (SchedulerException shdEx) {
            Log.getLog(SchedulingService.class).error(shdEx.getMessage(), shdEx);
        }
    }

    /**
     * Removes the job by the task's name and group, and Quartz removes its triggers with it; false
     * means no job matched or the call failed.
     */
    public boolean deleteJobTask(JobTask jobTask) throws SchedulingException {
        try {
            return sched.deleteJob(jobTask.getName(), jobTask.getGroup());
        }
        catch (SchedulerException shdEx) {
            Log.getLog(SchedulingService.class).error(shdEx.getMessage(), shdEx);
            return false;
        }
    }

    /**
     * Picks the trigger kind by the schedule flag. For the first five flags, a repeat count of 0
     * gives a single firing at the start time, and any other count scales the repeat interval to
     * milliseconds by the flag's unit. MONTHLY and YEARLY with a nonzero count build a cron
     * expression instead. Returns the first fire time, or null on any failure.
     */
    public Date scheduleJob(JobTask jobTask, JobSchedule jobSchedule) throws SchedulingException {

        Trigger trigger = null;
        int repeatCount, repeatInterval;
        Date startTime, endTime;
        String schedFlag, jobScheduleName, jobScheduleGroup;

        schedFlag = jobSchedule.getScheduleFlag();
        startTime = jobSchedule.getStartTime();
        endTime = jobSchedule.getEndTime();
        jobScheduleName = jobSchedule.getName();
        // A null group falls back to Quartz's default group, so the trigger always has one;
        // unscheduleJob and the pause and resume methods pass groups exactly as given.
        jobScheduleGroup = (jobSchedule.getGroup() == null) ? Scheduler.DEFAULT_GROUP : jobSchedule.getGroup();
        repeatCount = jobSchedule.getRepeatCount();
        repeatInterval = jobSchedule.getRepeatInterval();

        Log.getLog(SchedulingService.class).debug("~~~ Job Schedule Flag = " + schedFlag);
        Log.getLog(SchedulingService.class).debug("~~~ Job Schedule Name = " + jobScheduleName);
        Log.getLog(SchedulingService.class).debug("~~~ Job Schedule Group = " + jobScheduleGroup);

        try {
            // 1. with reference to org.quartz.helpers.TriggerUtils
            if (schedFlag.equalsIgnoreCase(JobSchedule.SECONDLY)) {

                // With no repeats, the end time and interval are ignored and the trigger fires
                // once at startTime.
                if (repeatCount == 0) {
                    trigger = new SimpleTrigger(jobScheduleName, jobScheduleGroup, startTime);
                }
                else {
                    if (endTime != null) {
                        // The interval is in seconds here: an interval of 5 becomes 5 * 1000 =
                        // 5000 ms between firings, bounded by endTime.
                        trigger = new SimpleTrigger(jobScheduleName, jobScheduleGroup, startTime, endTime, repeatCount, (repeatInterval * 1000L));
                    }
                    else {
                        // The helper's trigger carries none of the schedule's names and its own
                        // start time, so name and group are set here and the start time is
                        // replaced after the branches.
                        trigger = TriggerUtils.makeSecondlyTrigger(repeatInterval, repeatCount);
                        trigger.setName(jobScheduleName);
                        trigger.setGroup(jobScheduleGroup);
                    }
                }
            }
            // 2. with reference to org.quartz.helpers.TriggerUtils
            else if (schedFlag.equalsIgnoreCase(JobSchedule.MINUTELY)) {

                // -1 means no second was given. Otherwise the start keeps its hour and minute but
                // moves to that second, so 10:15:40 with second 20 becomes 10:15:20, which can
                // fall before the given start.
                if (jobSchedule.getSecond() != -1) {
                    Calendar cal = new GregorianCalendar();
                    cal.setTime(startTime);
                    cal.set(Calendar.SECOND, jobSchedule.getSecond());
                    cal.set(Calendar.MILLISECOND, 0);
                    startTime = cal.getTime();
                    Log.getLog(SchedulingService.class).debug("~~~ MINUTELY StartTime = " + startTime);
                }

                if (repeatCount == 0) {
                    trigger = new SimpleTrigger(jobScheduleName, jobScheduleGroup, startTime);
                }
                else {
                    if (endTime != null) {
                        // Minutes to milliseconds: an interval of 3 gives 3 * 60000 = 180000 ms.
                        trigger = new SimpleTrigger(jobScheduleName, jobScheduleGroup, startTime, endTime, repeatCount, (repeatInterval * 60000L));
                    }
                    else {
                        // As in the secondly case, the helper trigger is named here and its start
                        // time is overwritten further down.
                        trigger = TriggerUtils.makeMinutelyTrigger(repeatInterval, repeatCount);
                        trigger.setName(jobScheduleName);
                        trigger.setGroup(jobScheduleGroup);
                    }
                }
            }
            // 3. with reference to org.quartz.helpers.TriggerUtils
            else if (schedFlag.equalsIgnoreCase(JobSchedule.HOURLY)) {

                // The minute must be set for the start to move. The second defaults to 0 when
                // unset, so minute 30 with no second turns 10:12:45 into 10:30:00 of the same
                // hour.
                if (jobSchedule.getMinute() != -1) {
                    Calendar cal = new GregorianCalendar();
                    cal.setTime(startTime);
                    cal.set(Calendar.MINUTE, jobSchedule.getMinute());
                    cal.set(Calendar.SECOND, (jobSchedule.getSecond() != -1) ? jobSchedule.getSecond() : 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    startTime = cal.getTime();
                    Log.getLog(SchedulingService.class).debug("~~~ HOURLY StartTime = " + startTime);
                }

                if (repeatCount == 0) {
                    trigger = new SimpleTrigger(jobScheduleName, jobScheduleGroup, startTime);
                }
                else {
                    if (endTime != null) {
                        // Hours to milliseconds: an interval of 2 gives 2 * 3600000 = 7200000 ms.
                        trigger = new SimpleTrigger(jobScheduleName, jobScheduleGroup, startTime, endTime, repeatCount, (repeatInterval * 3600000L));
                    }
                    else {
                        trigger = TriggerUtils.makeHourlyTrigger(repeatInterval, repeatCount);
                        trigger.setName(jobScheduleName);
                        trigger.setGroup(jobScheduleGroup);
                    }
                }
            }
            // 4. Daily, via SimpleTrigger
            else if (schedFlag.equalsIgnoreCase(JobSchedule.DAILY)) {

                // Hour and minute must both be set for the start to move; if either is -1, the
                // given start time is used unchanged.
                if ((jobSchedule.getMinute() != -1) && (jobSchedule.getHour() != -1)) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(startTime);
                    cal.set(Calendar.HOUR_OF_DAY, jobSchedule.getHour());
                    cal.set(Calendar.MINUTE, jobSchedule.getMinute());
                    cal.set(Calendar.SECOND, (jobSchedule.getSecond() != -1) ? jobSchedule.getSecond() : 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    startTime = cal.getTime();
                    Log.getLog(SchedulingService.class).debug("~~~ DAILY StartTime = " + startTime);
                }

                if (repeatCount == 0) {
                    trigger = new SimpleTrigger(jobScheduleName, jobScheduleGroup, startTime);
                }
                else {
                    if (endTime != null) {
                        // Days to milliseconds at 86400000 ms per day, so an interval of 1 fires
                        // every 24 hours until endTime.
                        trigger = new SimpleTrigger(jobScheduleName, jobScheduleGroup, startTime, endTime, repeatCount, (repeatInterval * 86400000L));
                    }
                    else {
                        // No helper is used here: a single-fire trigger at startTime is given the
                        // repeat count and interval afterwards, so it repeats with no end time.
                        trigger = new SimpleTrigger(jobScheduleName, jobScheduleGroup, startTime);
                        ((SimpleTrigger)trigger).setRepeatCount(repeatCount);
                        ((SimpleTrigger)trigger).setRepeatInterval(repeatInterval * 86400000L);
                    }
                }
            }
            // 5. Weekly, via SimpleTrigger
            else if (schedFlag.equalsIgnoreCase(JobSchedule.WEEKLY)) {

                // Hour, minute and day of week must all be set. The time of day is fixed first,
                // and then getNextGivenDayDate moves the date forward to that weekday.
                if ((jobSchedule.getMinute() != -1) && (jobSchedule.getHour() != -1) && (jobSchedule.getDayOfWeek() != -1)) {
                    Calendar cal = new GregorianCalendar();
                    cal.setTime(startTime);
                    cal.set(Calendar.HOUR_OF_DAY, jobSchedule.getHour());
                    cal.set(Calendar.MINUTE, jobSchedule.getMinute());
                    cal.set(Calendar.SECOND, (jobSchedule.getSecond() != -1) ? jobSchedule.getSecond() : 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    startTime = getNextGivenDayDate(cal.getTime(), jobSchedule.getDayOfWeek());
                    Log.getLog(SchedulingService.class).debug("~~~ WEEKLY StartTime = " + startTime);
                }

                if (repeatCount == 0) {
                    trigger = new SimpleTrigger(jobScheduleName, jobScheduleGroup, startTime);
                }
                else {
                    if (endTime != null) {
                        // Weeks to milliseconds: an interval of 2 gives 2 * 86400000 * 7 =
                        // 1209600000 ms.
                        trigger = new SimpleTrigger(jobScheduleName, jobScheduleGroup, startTime, endTime, repeatCount, (repeatInterval * 86400000L * 7L));
                    }
                    else {
                        trigger = new SimpleTrigger(jobScheduleName, jobScheduleGroup, startTime);
                        ((SimpleTrigger)trigger).setRepeatCount(repeatCount);
                        ((SimpleTrigger)trigger).setRepeatInterval(repeatInterval * 86400000L * 7L);
                    }
                }
            }
            // 6. Comply with Cron Expression
            else if (schedFlag.equalsIgnoreCase(JobSchedule.MONTHLY)) {

                if (repeatCount == 0) {
                    // A zero count fires once at startTime and ignores the month, day and time
                    // fields.
                    trigger = new SimpleTrigger(jobScheduleName, jobScheduleGroup, startTime);
                }
                else {
                    // This is the cron month field as start/step: month 3 with interval 2 gives
                    // "3/2", that is March, May, July, September and November of each year
                    // covered.
                    String month = jobSchedule.getMonth() + "/" + repeatInterval;
                    trigger = new CronTrigger();

                    // An indefinite count leaves the year field as "*". For example, minute 30,
                    // hour 9 and day 15 give "0 30 9 15 3/2 ? *". A day equal to LAST_DAY_OF_MONTH
                    // is written "L" (the month's last day), and "?" leaves the day of week open.
                    if (repeatCount == SimpleTrigger.REPEAT_INDEFINITELY) {
                        if (endTime != null) {
                            ((CronTrigger)trigger).setEndTime(endTime);
                        }
                        ((CronTrigger)trigger).setCronExpression("0 " + jobSchedule.getMinute() + " " + jobSchedule.getHour() + " " + ((jobSchedule.getDayOfMonth() == JobSchedule.LAST_DAY_OF_MONTH)? "L" : jobSchedule.getDayOfMonth()) + " " + month + " ? *");
                    }
                    else if ((repeatCount * repeatInterval) > (12 - jobSchedule.getMonth())) {
                        // The year field becomes a range when the firings run past December. Count
                        // 6, interval 2 and month 3 give 12 > 9, and the integer division 12 / 12
                        // = 1 makes the range "Y-(Y+1)" for start year Y; the month step still
                        // applies inside that range.
                        int endYear = (int)(jobSchedule.getYear() + (Math.floor((double)(repeatCount * repeatInterval/12))));
                        ((CronTrigger)trigger).setCronExpression("0 " + jobSchedule.getMinute() + " " + jobSchedule.getHour() + " " + ((jobSchedule.getDayOfMonth() == JobSchedule.LAST_DAY_OF_MONTH)? "L" : jobSchedule.getDayOfMonth()) + " " + month + " ? " + jobSchedule.getYear() + "-" + endYear);
                    }
                    else {
                        ((CronTrigger)trigger).setCronExpression("0 " + jobSchedule.getMinute() + " " + jobSchedule.getHour() + " " + ((jobSchedule.getDayOfMonth() == JobSchedule.LAST_DAY_OF_MONTH)? "L" : jobSchedule.getDayOfMonth()) + " " + month + " ? " + jobSchedule.getYear());
                    }

                    // A CronTrigger built with no arguments has no name or group, so both are set
                    // from the schedule. An invalid expression makes setCronExpression throw, and
                    // the catch below turns that into a logged null result.
                    trigger.setName(jobScheduleName);
                    trigger.setGroup(jobScheduleGroup);
                    ((CronTrigger)trigger).setStartTime(startTime);

                    // Start and end times bound the cron firings; with an end time, firings stop
                    // there even when the year field allows more.
                    if (endTime != null)
                        ((CronTrigger)trigger).setEndTime(endTime);

                    Log.getLog(SchedulingService.class).debug("~~~ MONTHLY CronExpression = " + ((CronTrigger)trigger).getCronExpression());
                }
            }
            // 7. Comply with Cron Expression
            else if (schedFlag.equalsIgnoreCase(JobSchedule.YEARLY)) {

                if (repeatCount == 0) {
                    trigger = new SimpleTrigger(jobScheduleName, jobScheduleGroup, startTime);
                }
                else {
                    // Minute, hour, day of month and month come from the schedule, and the year
                    // field decides which years fire.
                    trigger = new CronTrigger();

                    if (repeatCount == SimpleTrigger.REPEAT_INDEFINITELY) {
                        ((CronTrigger)trigger).setCronExpression("0 " + jobSchedule.getMinute() + " " + jobSchedule.getHour() + " " + ((jobSchedule.getDayOfMonth() == JobSchedule.LAST_DAY_OF_MONTH)? "L" : jobSchedule.getDayOfMonth()) + " " + jobSchedule.getMonth() + " ? *");
                    }
                    else {
                        // The year list starts at the start year and adds repeatInterval at each
                        // step. Count 3, interval 2 and start year Y give "Y,Y+2,Y+4,Y+6", which
                        // is count + 1 years.
                        String year = jobSchedule.getYear() + ",";
                        for (int i=1; i<repeatCount; i++) {
                            int currentYear = jobSchedule.getYear() + (repeatInterval * i);
                            year += currentYear + ",";
                        }
                        year += jobSchedule.getYear() + (repeatInterval * repeatCount);
                        ((CronTrigger)trigger).setCronExpression("0 " + jobSchedule.getMinute() + " " + jobSchedule.getHour() + " " + ((jobSchedule.getDayOfMonth() == JobSchedule.LAST_DAY_OF_MONTH)? "L" : jobSchedule.getDayOfMonth()) + " " + jobSchedule.getMonth() + " ? " + year);
                    }

                    trigger.setName(jobScheduleName);
                    trigger.setGroup(jobScheduleGroup);
                    ((CronTrigger)trigger).setStartTime(startTime);

                    if (endTime != null)
                        ((CronTrigger)trigger).setEndTime(endTime);

                    Log.getLog(SchedulingService.class).debug("~~~ YEARLY CronExpression = " + ((CronTrigger)trigger).getCronExpression());
                }
            }
            else {
                // This is thrown inside the try, so the catch below handles it like any other
                // failure and the method returns null.
                throw new SchedulingException("ERROR occured due to Schedule Flag has not been set");
            }

            // Applies the possibly adjusted start time to the trigger from any branch; this
            // matters for helper-made triggers, whose own start time would otherwise stand.
            if (trigger instanceof SimpleTrigger)
                ((SimpleTrigger)trigger).setStartTime(startTime);
            else if (trigger instanceof CronTrigger)
                ((CronTrigger)trigger).setStartTime(startTime);

            // Stores the task's job together with the trigger and returns Quartz's first fire
            // time. Quartz rejects this if a job with the same name and group is already stored,
            // for example after addJobTask.
            return sched.scheduleJob(getJobDetail(jobTask), trigger);
        }
        catch (Exception ex) {
            Log.getLog(SchedulingService.class).error(ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Removes one trigger by the schedule's name and group; false means nothing matched or the
     * call failed. In Quartz, a non-durable job left with no triggers is removed as well.
     */
    public boolean unscheduleJob(JobSchedule jobSched) throws SchedulingException {
        try {
            return sched.unscheduleJob(jobSched.getName(), jobSched.getGroup());
        }
        catch (SchedulerException schedlerEx) {
            Log.getLog(SchedulingService.class).error(schedlerEx.getMessage(), schedlerEx);
            return false;
        }
    }

    /**
     * The state queries return false on failure, so false from isPaused or isShutdown can also
     * mean that the query itself failed.
     */
    public boolean isPaused() throws SchedulingException {
        try {
            return sched.isPaused();
        }
        catch (SchedulerException schedlerEx) {
            Log.getLog(SchedulingService.class).error(schedlerEx.getMessage(), schedlerEx);
            return false;
        }
    }

    public boolean isShutdown() throws SchedulingException {
        try {
            return sched.isShutdown();
        }
        catch (SchedulerException schedlerEx) {
            Log.getLog(SchedulingService.class).error(schedlerEx.getMessage(), schedlerEx);
            return false;
        }
    }

    /**
     * The pause and resume methods each make one Quartz call. The job methods act on all triggers
     * of a job or job group, and the schedule methods act on single triggers or trigger groups.
     */
    public void pauseAllJobs() throws SchedulingException {
        try {
            sched.pauseAll();
        }
        catch (SchedulerException schedlerEx) {
            Log.getLog(SchedulingService.class).error(schedlerEx.getMessage(), schedlerEx);
        }
    }

    /**
     * Pauses every trigger of the named job; a null group is passed on as is, with no default
     * applied.
     */
    public void pauseJob(String jobTaskName, String jobTaskGroup) throws SchedulingException {
        try {
            sched.pauseJob(jobTaskName, jobTaskGroup);
        }
        catch (SchedulerException schedlerEx) {
            Log.getLog(SchedulingService.class).error(schedlerEx.getMessage(), schedlerEx);
        }
    }

    public void pauseJobGroup(String jobTaskGroup) throws SchedulingException {
        try {
            sched.pauseJobGroup(jobTaskGroup);
        }
        catch (SchedulerException schedlerEx) {
            Log.getLog(SchedulingService.class).error(schedlerEx.getMessage(), schedlerEx);
        }
    }

    /**
     * Pauses one trigger, named as a JobSchedule is, and leaves the job's other triggers running.
     */
    public void pauseJobSchedule(String jobScheduleName, String jobScheduleGroup) throws SchedulingException {
        try {
            sched.pauseTrigger(jobScheduleName, jobScheduleGroup);
        }
        catch (SchedulerException schedlerEx) {
            Log.getLog(SchedulingService.class).error(schedlerEx.getMessage(), schedlerEx);
        }
    }

    public void pauseJobScheduleGroup(String jobScheduleGroup) throws SchedulingException {
        try {
            sched.pauseTriggerGroup(jobScheduleGroup);
        }
        catch (SchedulerException schedlerEx) {
            Log.getLog(SchedulingService.class).error(schedlerEx.getMessage(), schedlerEx);
        }
    }

    /**
     * Resumes all paused triggers; Quartz applies each trigger's misfire rule to the firings it
     * missed while paused.
     */
    public void resumeAllJobs() throws SchedulingException {
        try {
            sched.resumeAll();
        }
        catch (SchedulerException schedlerEx) {
            Log.getLog(SchedulingService.class).error(schedlerEx.getMessage(), schedlerEx);
        }
    }

    public void resumeJob(String jobTaskName, String jobTaskGroup) throws SchedulingException {
        try {
            sched.resumeJob(jobTaskName, jobTaskGroup);
        }
        catch (SchedulerException schedlerEx) {
            Log.getLog(SchedulingService.class).error(schedlerEx.getMessage(), schedlerEx);
        }
    }

    public void resumeJobGroup(String jobTaskGroup) throws SchedulingException {
        try {
            sched.resumeJobGroup(jobTaskGroup);
        }
        catch (SchedulerException schedlerEx) {
            Log.getLog(SchedulingService.class).error(schedlerEx.getMessage(), schedlerEx);
        }
    }

    public void resumeJobSchedule(String jobScheduleName, String jobScheduleGroup) throws SchedulingException {
        try {
            sched.resumeTrigger(jobScheduleName, jobScheduleGroup);
        }
        catch (SchedulerException schedlerEx) {
            Log.getLog(SchedulingService.class).error(schedlerEx.getMessage(), schedlerEx);
        }
    }

    public void resumeJobScheduleGroup(String jobScheduleGroup) throws SchedulingException {
        try {
            sched.resumeTriggerGroup(jobScheduleGroup);
        }
        catch (SchedulerException schedlerEx) {
            Log.getLog(SchedulingService.class).error(schedlerEx.getMessage(), schedlerEx);
        }
    }

    /**
     * Returns null, not an empty array, when the lookup fails.
     */
    public String[] getJobTaskGroups() throws SchedulingException {
        try {
            return sched.getJobGroupNames();
        }
        catch (SchedulerException e) {
            Log.getLog(SchedulingService.class).error(e.getMessage(), e);
            return null;
        }
    }

    public String[] getJobTaskNames(String jobTaskGroup) throws SchedulingException {
        try {
            return sched.getJobNames(jobTaskGroup);
        }
        catch (SchedulerException e) {
            Log.getLog(SchedulingService.class).error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Maps each job group name to the array from getJobTaskNames; a group whose lookup fails maps
     * to null.
     */
    public HashMap getAllJobTaskNames() throws SchedulingException {

        HashMap allJobTaskNames = new HashMap();
        String[] jobTaskGroups = getJobTaskGroups();

        for (int i = 0; i < jobTaskGroups.length; i++) {
            String jobTaskGroup = jobTaskGroups[i];
            allJobTaskNames.put(jobTaskGroup, getJobTaskNames(jobTaskGroup));
        }

        return allJobTaskNames;
    }

    /**
     * Rebuilds a task from the stored job. The job class must be a JobTask with an accessible
     * no-argument constructor, because newInstance creates it. Returns null when no job matches or
     * any step fails.
     */
    public JobTask getJobTask(String jobTaskName, String jobTaskGroup) throws SchedulingException {

        JobTask jobTask = null;
        JobDetail jobDetail = null;

        try {
            if ((jobDetail = sched.getJobDetail(jobTaskName, jobTaskGroup)) != null) {
                jobTask = (JobTask)jobDetail.getJobClass().newInstance();
                jobTask.setName(jobDetail.getName());
                jobTask.setGroup(jobDetail.getGroup());
                jobTask.setDescription(jobDetail.getDescription());
                jobTask.makeVolatile(jobDetail.isVolatile());
                jobTask.makeDurable(jobDetail.isDurable());
                jobTask.shouldRecover(jobDetail.requestsRecovery());
                jobTask.makeStateful(jobDetail.isStateful());
                // Wraps the stored data map in a new JobTaskData, the reverse of the JobDataMap
                // built in getJobDetail.
                jobTask.setJobTaskData(new JobTaskData(jobDetail.getJobDataMap()));
            }
        }
        catch (Exception ex) {
            Log.getLog(SchedulingService.class).error(ex.getMessage(), ex);
        }

        return jobTask;
    }

    public String[] getJobScheduleGroups() throws SchedulingException {
        try {
            return sched.getTriggerGroupNames();
        }
        catch (SchedulerException e) {
            Log.getLog(SchedulingService.class).error(e.getMessage(), e);
            return null;
        }
    }

    public String[] getJobScheduleNames(String jobScheduleGroup) throws SchedulingException {
        try {
            return sched.getTriggerNames(jobScheduleGroup);
        }
        catch (SchedulerException e) {
            Log.getLog(SchedulingService.class).error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Does the same as getAllJobTaskNames, but over trigger groups and trigger names.
     */
    public HashMap getAllJobScheduleNames() throws SchedulingException {

        HashMap allJobScheduleNames = new HashMap();
        String[] jobScheduleGroups = getJobScheduleGroups();

        for (int i = 0; i < jobScheduleGroups.length; i++) {
            String jobScheduleGroup = jobScheduleGroups[i];
            allJobScheduleNames.put(jobScheduleGroup, getJobScheduleNames(jobScheduleGroup));
        }

        return allJobScheduleNames;
    }

    /**
     * Returns a placeholder schedule named "dummy" with the SECONDLY flag whenever the lookup
     * throws or the property copy fails.
     */
    public JobSchedule getJobSchedule(String jobScheduleName, String jobScheduleGroup) {

        Trigger trigger = null;
        JobSchedule jobSchedule = new JobSchedule("dummy", JobSchedule.SECONDLY);

        try {
            trigger = sched.getTrigger(jobScheduleName, jobScheduleGroup);

            // an unknown name gives no trigger, and the placeholder
            if (trigger != null) {
                // BeanUtils copies each readable trigger property, by name, into a matching
                // writable property of JobSchedule.
                BeanUtils.copyProperties(jobSchedule, trigger);
            }
        }
        catch (SchedulerException e) {
            Log.getLog(SchedulingService.class).error(e.getMessage(), e);
        }
        catch (IllegalAccessException e) {
            Log.getLog(SchedulingService.class).error(e.getMessage(), e);
        }
        catch (InvocationTargetException e) {
            Log.getLog(SchedulingService.class).error(e.getMessage(), e);
        }

        return jobSchedule;
    }

    /**
     * Returns the Quartz full name (group and name joined by a dot) of each trigger of the job, or
     * null if the lookup fails.
     */
    public String[] getScheduleNamesForJobTask(String jobTaskName, String jobTaskGroup) {

        Trigger[] triggers = null;
        String[] scheduleFullNames = null;

        try {
            triggers = sched.getTriggersOfJob(jobTaskName, jobTaskGroup);

            scheduleFullNames = new String[triggers.length];

            for (int i = 0; i < triggers.length; i++) {
                scheduleFullNames[i] = triggers[i].getFullName();
            }
        }
        catch (SchedulerException e) {
            Log.getLog(SchedulingService.class).error(e.getMessage(), e);
        }
        return scheduleFullNames;
    }

    /**
     * Turns each running job's detail into a new JobTask, as getJobTask does. A failure stops the
     * loop, so the list then holds only the tasks built before it.
     */
    public List getCurrentlyExecutingJobTasks() throws SchedulingException {

        JobTask jobTask = null;
        JobDetail jobDetail = null;
        List currentlyExecutingJobTasks = new ArrayList();

        try {
            List currentlyExecutingJob = sched.getCurrentlyExecutingJobs();

            for (int i = 0; i < currentlyExecutingJob.size(); i++) {
                jobDetail = ((JobExecutionContext)currentlyExecutingJob.get(i)).getJobDetail();

                jobTask = (JobTask)jobDetail.getJobClass().newInstance();

                jobTask.setName(jobDetail.getName());
                jobTask.setGroup(jobDetail.getGroup());
                jobTask.setDescription(jobDetail.getDescription());
                jobTask.makeVolatile(jobDetail.isVolatile());
                jobTask.makeDurable(jobDetail.isDurable());
                jobTask.shouldRecover(jobDetail.requestsRecovery());
                jobTask.makeStateful(jobDetail.isStateful());
                jobTask.setJobTaskData(new JobTaskData(jobDetail.getJobDataMap()));

                currentlyExecutingJobTasks.add(jobTask);
            }
        }
        catch (Exception e) {
            Log.getLog(SchedulingService.class).error(e.getMessage(), e);
        }

        return currentlyExecutingJobTasks;
    }

    /**
     * Copies the task's settings into a new JobDetail. The task's runtime class becomes the job
     * class, so Quartz creates a fresh instance of that class for each run instead of using this
     * object.
     */
    private JobDetail getJobDetail(JobTask jobTask) {
        JobDetail jobDetail = new JobDetail();

        jobDetail.setName(jobTask.getName());
        jobDetail.setGroup(jobTask.getGroup());
        jobDetail.setJobClass(jobTask.getClass());
        jobDetail.setDescription(jobTask.getDescription());
        jobDetail.setVolatility(jobTask.isVolatile());
        jobDetail.setDurability(jobTask.isDurable());
        jobDetail.setRequestsRecovery(jobTask.requestsRecovery());
        // A job is stateful through its class implementing StatefulJob: JobDetail has no setter
        // for it.
        // The job data is carried into a new JobDataMap, so the scheduler stores the task's data
        // with the job.
        jobDetail.setJobDataMap(new JobDataMap(jobTask.getJobTaskData()));

        return jobDetail;
    }

    /**
     * Steps forward one day at a time until the weekday matches. day uses Calendar numbering,
     * SUNDAY through SATURDAY, and must be in that range for the loop to end. A date already on
     * that weekday is returned unchanged even if its time has passed; a Wednesday with day FRIDAY
     * moves two days ahead and keeps its time of day.
     */
    private static Date getNextGivenDayDate(Date date, int day) {

        final Calendar c = Calendar.getInstance();
        c.setTime(date);

        while (c.get(Calendar.DAY_OF_WEEK) != day) {
            c.add(Calendar.DAY_OF_WEEK, 1);
        }

        return c.getTime();
    }
}
