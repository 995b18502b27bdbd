/*
 * Holds the settings from which a trigger is built: name and group, start and optional end time, a
 * schedule flag, each calendar field as one number or as a range or list string, and a repeat
 * count and interval with its unit. Setters check their ranges and throw IllegalArgumentException
 * on bad input. Each plural setter (setMinutes, setHours, and so on) first clears both the int and
 * the string form of its field, then writes only one of them, so a field read after it is either a
 * single number or a text such as "5-10" or "1,3,7". The repeat interval converts to milliseconds
 * only for second, minute, hour and day units.
 */
package kacang.services.scheduling;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.quartz.SimpleTrigger;
import org.quartz.helpers.TriggerUtils;

/**
 * Class for scheduling jobs on regular interval. Although you may set up a
 * complicated cron expression for your trigger.
 *
 */


public class JobSchedule implements Serializable{
    /**
     * Day numbers run 1 to 7 starting from Sunday, the only range setDayOfWeek accepts.
     */
    public static final int SUNDAY    = 1;
    public static final int MONDAY    = 2;
    public static final int TUESDAY   = 3;
    public static final int WEDNESDAY = 4;
    public static final int THURSDAY  = 5;
    public static final int FRIDAY    = 6;
    public static final int SATURDAY  = 7;

    public static final int LAST_DAY_OF_MONTH  = -1;

    /**
     * Carries Quartz SimpleTrigger's value, so it can be passed straight through as a repeat
     * count; setRepeatCount accepts it as the only negative count.
     */
    public static final int REPEAT_INDEFINITELY = SimpleTrigger.REPEAT_INDEFINITELY;

    /**
     * Month numbers 1 to 12, the only range setMonth accepts.
     */
    public static final int JAN       = 1;
    public static final int FEB       = 2;
    public static final int MAC       = 3;
    public static final int APR       = 4;
    public static final int MAY       = 5;
    public static final int JUN       = 6;
    public static final int JUL       = 7;
    public static final int AUG       = 8;
    public static final int SEP       = 9;
    public static final int OCT       = 10;
    public static final int NOV       = 11;
    public static final int DEC       = 12;

    /**
     * Unit codes, matched ignoring case; every one is a valid schedule flag, and all but CUSTOM
     * are valid repeat interval flags.
     */
    public static final String SECONDLY = "SEC";
    public static final String MINUTELY = "MIN";
    public static final String HOURLY   = "HOUR";
    public static final String DAILY    = "DAY";
    public static final String WEEKLY   = "WEEK";
    public static final String MONTHLY  = "MONTH";
    public static final String YEARLY   = "YEAR";
    public static final String CUSTOM   = "CUS";

    /**
     * Separators used when the plural setters build their strings: TO joins the two ends of a
     * range and AND joins the items of a list.
     */
    protected static final String TO         = "-";
    protected static final String AND        = ",";
    protected static final String ALL        = "*";
    public static final String NO_SPECIFIC = "?";
    protected static final String INCREMENT  = "/";

    /**
     * Set to the construction time by the constructor; setStartTime(Date) refuses null.
     */
    private Date startTime;
    /**
     * Null means no end time; both end setters refuse a time before startTime.
     */
    private Date endTime;
    private String name;
    private String group ="DEFAULT";
    /**
     * Single-value forms of the calendar fields; each is used only while the matching string form
     * below is null.
     */
    private int second;
    private int minute;
    private int hour;
    private int dayOfWeek;
    private int dayOfMonth;
    private int month;
    private int year;
    private String scheduleFlag;

    /**
     * Zero by default; REPEAT_INDEFINITELY is the only negative value it can take through its
     * setter.
     */
    private int repeatCount;
    private int repeatInterval;
    /**
     * Unit of repeatInterval; stays null until setRepeatIntervalFlag or one of the unit-specific
     * interval setters runs.
     */
    private String repeatIntervalFlag;

    /**
     * Range or list forms, such as "0-30" or "5,10,15"; null while the field is held as a single
     * int.
     */
    private String minutes;
    private String hours;
    private String daysOfWeek;
    private String daysOfMonth;
    private String months;
    private String years;

    public JobSchedule(String name, String scheduleFlag) {
        startTime = new Date();
        endTime = null;

        second    = -1;
        minute    = -1;
        hour      = -1;
        dayOfWeek = -1;
        // Day of month, month and year start at 0, whereas the reset helpers set -1; both values
        // lie outside what their setters accept, so either marks the field as unset.
        dayOfMonth = 0;

        month = 0;
        year  = 0;
        repeatCount    = 0;
        // The interval defaults to 1, but its unit is null, so a flag must be set before
        // getRepeatIntervalInMiliSec is called.
        repeatInterval = 1;
        repeatIntervalFlag = null;

        // Name and flag go through their validating setters, so an empty name or unknown flag
        // makes construction throw IllegalArgumentException.
        setName(name);
        setScheduleFlag(scheduleFlag);
    }

    public void setName(String name){
        if(name==null || name.trim().length()==0)
            throw new IllegalArgumentException("Job name cannot be empty.");

        this.name = name;
    }

    public String getName(){
        return name;
    }

    public void setGroup(String group){
        if(group==null || group.trim().length()==0)
            throw new IllegalArgumentException("Job group cannot be empty.");

        this.group = group;
    }

    public String getGroup(){
        return group;
    }

    /**
     * For example group "DEFAULT" and name "report" give "DEFAULT.report".
     */
    public String getFullName(){
        return group + "." + name;
    }

    public void setScheduleFlag(String scheduleFlag){
        // Matching ignores case but the flag is stored exactly as given, so "day" stays
        // lower-case; a null flag fails on the first equalsIgnoreCase call.
        if(scheduleFlag.equalsIgnoreCase(SECONDLY) ||
           scheduleFlag.equalsIgnoreCase(MINUTELY) ||
           scheduleFlag.equalsIgnoreCase(HOURLY)   ||
           scheduleFlag.equalsIgnoreCase(DAILY)    ||
           scheduleFlag.equalsIgnoreCase(WEEKLY)   ||
           scheduleFlag.equalsIgnoreCase(MONTHLY)  ||
           scheduleFlag.equalsIgnoreCase(YEARLY)   ||
           scheduleFlag.equalsIgnoreCase(CUSTOM)) {
            this.scheduleFlag = scheduleFlag;
        }
        else
            throw new IllegalArgumentException("Schedule Flag must be predefined in JobSchedule.");
    }

    public String getScheduleFlag(){
        return scheduleFlag;
    }

    public void setStartTime(Date startTime) {
        if(startTime==null)
            throw new IllegalArgumentException("Start time cannot be null");

        this.startTime = startTime;
    }

    public Date getStartTime() {
        return startTime;
    }

    /**
     * Picks the TriggerUtils overload by which date parts are positive: day, month and year all
     * positive give a full date, day and month without a year use the overload with no year, and a
     * day of 0 or less uses only the time parts. With a positive day but a month of 0 or less, no
     * branch runs and startTime keeps its old value.
     */
    public void setStartTime(int second, int minute, int hour, int dayOfMonth, int month, int year) {
        if(dayOfMonth > 0) {
            if(month>0) {
                if(year>0)
                    startTime = TriggerUtils.getDateOf(second, minute, hour, dayOfMonth, month, year);
                else
                    startTime = TriggerUtils.getDateOf(second, minute, hour, dayOfMonth, month);
          }
        }
        else {
            startTime = TriggerUtils.getDateOf(second, minute, hour);
        }
    }

    /**
     * Null is accepted and clears the end time; an end before startTime throws before assignment,
     * so the previous end is kept.
     */
    public void setEndTime(Date endTime) {
        Date sTime = getStartTime();

        if(sTime!=null && endTime!=null && sTime.after(endTime))
            throw new IllegalArgumentException("End time cannot be before start time");

        this.endTime = endTime;
    }


    /**
     * Chooses the TriggerUtils overload the same way as the int form of setStartTime, including
     * leaving endTime unchanged for a positive day with no positive month.
     */
    public void setEndTime(int second, int minute, int hour, int dayOfMonth, int month, int year) {
        if(dayOfMonth > 0) {
            if(month>0) {
                if(year>0)
                    endTime = TriggerUtils.getDateOf(second, minute, hour, dayOfMonth, month, year);
                else
                    endTime = TriggerUtils.getDateOf(second, minute, hour, dayOfMonth, month);
          }
        }
        else
            endTime = TriggerUtils.getDateOf(second, minute, hour);

        Date sTime = getStartTime();

        // The new value was already assigned, so it is set back to null before throwing; a
        // rejected call therefore also drops any earlier end time.
        if(sTime!=null && endTime!=null && sTime.after(endTime)) {
            endTime = null;
            throw new IllegalArgumentException("End time cannot be before start time");
        }
    }

    public Date getEndTime() {
        return endTime;
    }

    /**
     * Accepts 0 to 59; values outside throw and leave the field as it was.
     */
    public void setSecond(int second) {
        if(second<0 || second>59)
            throw new IllegalArgumentException("second must be between 0-59");

        this.second = second;
    }

    public int getSecond() {
        return second;
    }

    /**
     * Writes only the int form and leaves any minutes string in place; setMinutes is the path that
     * clears the string.
     */
    public void setMinute(int minute) {
        if(minute<0 || minute>59)
            throw new IllegalArgumentException("minute must be between 0-59");

        this.minute = minute;
    }

    public int getMinute() {
        return minute;
    }

    public void setHour(int hour) {
        if(hour<0 || hour>23)
            throw new IllegalArgumentException("hour must be between 0-23");

        this.hour = hour;
    }

    public int getHour() {
        return hour;
    }

    public void setDayOfWeek(int dayOfWeek) {
        if(dayOfWeek<SUNDAY || dayOfWeek>SATURDAY)
            throw new IllegalArgumentException("dayOfWeek must be between 1-7 or SUN-SAT");

        this.dayOfWeek = dayOfWeek;
    }

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfMonth(int dayOfMonth) {
        if(dayOfMonth<1 || dayOfMonth>31)
            throw new IllegalArgumentException("dayOfMonth must be between 1-31");

        this.dayOfMonth = dayOfMonth;
    }

    public int getDayOfMonth() {
        return dayOfMonth;
    }

    public void setMonth(int month) {
        if(month<JAN || month>DEC)
            throw new IllegalArgumentException("month must be between 1-12 or JAN-DEC");

        this.month = month;
    }

    public int getMonth() {
        return month;
    }

    public void setYear(int year) {
        // Only years 1970 to 2099 pass.
        if(year<1970 || year>2099)
            throw new IllegalArgumentException("year must be between 1970-2099");

        this.year = year;
    }

    public int getYear() {
        return year;
    }

    /**
     * Any negative count other than REPEAT_INDEFINITELY throws; zero and positive counts are
     * stored as given.
     */
    public void setRepeatCount(int repeatCount) {
        if(repeatCount<0 && repeatCount!=REPEAT_INDEFINITELY)
        throw new IllegalArgumentException(
              "Repeat count must be >= 0, use the " +
              "constant REPEAT_INDEFINITELY for infinite.");

        this.repeatCount = repeatCount;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    /**
     * @param repeatInterval number of units, given by the repeat interval flag,
     * between repeats of the trigger
     */
    public void setRepeatInterval(int repeatInterval) {
        // No range check: zero or negative intervals are stored as given.
        this.repeatInterval = repeatInterval;
    }

    public int getRepeatInterval() {
        return repeatInterval;
    }

    /**
     * The cast to long comes before the multiplications, so large counts do not overflow int: 3
     * with HOURLY gives 3 * 60000 * 60 = 10,800,000 ms. WEEKLY, MONTHLY and YEARLY pass
     * setRepeatIntervalFlag but reach the SchedulingException branch here.
     */
    public long getRepeatIntervalInMiliSec() throws SchedulingException {
        if(repeatIntervalFlag.equalsIgnoreCase(SECONDLY))
            return (long) repeatInterval * 1000;
        else if(repeatIntervalFlag.equalsIgnoreCase(MINUTELY))
            return (long) repeatInterval * 60000;
        else if(repeatIntervalFlag.equalsIgnoreCase(HOURLY))
            return (long) repeatInterval * 60000 * 60;
        else if(repeatIntervalFlag.equalsIgnoreCase(DAILY))
            return (long) repeatInterval * 60000 * 60 * 24;
        else
            throw new SchedulingException("Unable to determine Repeat Interval in miliseconds");

    }

    public void setRepeatIntervalFlag(String repeatIntervalFlag){
        // Accepts the same codes as setScheduleFlag except CUSTOM, ignoring case; a null flag
        // fails on the first equalsIgnoreCase call.
        if(repeatIntervalFlag.equalsIgnoreCase(SECONDLY) ||
           repeatIntervalFlag.equalsIgnoreCase(MINUTELY) ||
           repeatIntervalFlag.equalsIgnoreCase(HOURLY)   ||
           repeatIntervalFlag.equalsIgnoreCase(DAILY)    ||
           repeatIntervalFlag.equalsIgnoreCase(WEEKLY)   ||
           repeatIntervalFlag.equalsIgnoreCase(MONTHLY)  ||
           repeatIntervalFlag.equalsIgnoreCase(YEARLY)) {
            this.repeatIntervalFlag = repeatIntervalFlag;
        }
        else
            throw new IllegalArgumentException("Repeat Interval Flag must be predefined in JobSchedule.");
    }

    /**
     * Each of these pairs stores the count first and then the unit, so a count is kept even if a
     * later flag check were to throw.
     */
    public void setSecondlyRepeatInterval(int repeatInterval) {
      setRepeatInterval(repeatInterval);
      setRepeatIntervalFlag(SECONDLY);
    }

    public void setMinutelyRepeatInterval(int repeatInterval) {
      setRepeatInterval(repeatInterval);
      setRepeatIntervalFlag(MINUTELY);
    }

    public void setHourlyRepeatInterval(int repeatInterval) {
      setRepeatInterval(repeatInterval);
      setRepeatIntervalFlag(HOURLY);
    }

    public void setDailyRepeatInterval(int repeatInterval) {
      setRepeatInterval(repeatInterval);
      setRepeatIntervalFlag(DAILY);
    }

    public void setWeeklyRepeatInterval(int repeatInterval) {
      setRepeatInterval(repeatInterval);
      setRepeatIntervalFlag(WEEKLY);
    }

    public void setMonthlyRepeatInterval(int repeatInterval) {
      setRepeatInterval(repeatInterval);
      setRepeatIntervalFlag(MONTHLY);
    }

    public void setYearlyRepeatInterval(int repeatInterval) {
      setRepeatInterval(repeatInterval);
      setRepeatIntervalFlag(YEARLY);
    }

    public String getRepeatIntervalFlag(){
        return repeatIntervalFlag;
    }

    /**
     * The reset runs first, so if setMinute rejects the value both forms stay cleared. Equal ends
     * take the single-value path through setMinute, which range-checks; a real range is stored as
     * text without range checks, so (10, 20) gives "10-20" and leaves minute at -1.
     */
    public void setMinutes(int startMinute, int endMinute) {
        if(startMinute>endMinute)
        	throw new IllegalArgumentException("startMinute must not be bigger than endMinute");

        resetMinute();

        if(startMinute == endMinute)
            setMinute(startMinute);
        else
            minutes = startMinute + TO + endMinute;
    }

    /**
     * The caller's list is sorted in place and must hold Integer values; [45, 5, 15] becomes
     * "5,15,45". Items of a longer list are not range-checked, a one-element list goes through
     * setMinute, and an empty list fails on get(0) after the reset.
     */
    public void setMinutes(List minutes) {
        resetMinute();

        /* if minutes ArrayList contains 1 item means setMinute instead of
         * setMinutes
         */
        if(minutes.size()>1) {
            Collections.sort(minutes);

            this.minutes = "";
            // Every item but the last is followed by AND, and the last is appended on its own, so
            // the string has no trailing comma.
            for(int i=0;i<minutes.size()-1;i++)
                this.minutes = this.minutes + ((Integer) minutes.get(i)).intValue() + AND;

            this.minutes = this.minutes + ((Integer)minutes.get(minutes.size()-1)).intValue();
        }
        else {
            setMinute(((Integer) minutes.get(0)).intValue());
        }
    }

    public String getMinutes() {
        return minutes;
    }

    /**
     * Works like setMinutes(int, int): (8, 17) gives "8-17", and (9, 9) calls setHour(9).
     */
    public void setHours(int startHour, int endHour) {
        if(startHour>endHour)
            throw new IllegalArgumentException("startHour must not be bigger than endHour");

        resetHour();

        if(startHour == endHour)
            setHour(startHour);
        else
            hours = startHour + TO + endHour;
    }

    /**
     * Works like setMinutes(List); only the one-element path checks the 0 to 23 range.
     */
    public void setHours(List hours) {
        resetHour();

        /* if hours ArrayList contains 1 item means setHour instead of
         * setHours
         */
        if(hours.size()>1) {
            Collections.sort(hours);

            this.hours = "";
            for(int i=0;i<hours.size()-1;i++)
                this.hours = this.hours + ((Integer) hours.get(i)).intValue() + AND;

            this.hours = this.hours + ((Integer)hours.get(hours.size()-1)).intValue();
        }
        else {
            setHour(((Integer) hours.get(0)).intValue());
        }
    }

    public String getHours(){
        return hours;
    }

    /**
     * Works like setMinutes(int, int) on day numbers, so MONDAY to FRIDAY gives "2-6".
     */
    public void setDaysOfWeek(int startDayOfWeek, int endDayOfWeek) {
        if(startDayOfWeek>endDayOfWeek)
            throw new IllegalArgumentException("startDayOfWeek must not be bigger than endDayOfWeek");

        resetDayOfWeek();

        if(startDayOfWeek == endDayOfWeek)
            setDayOfWeek(startDayOfWeek);
        else
            daysOfWeek = startDayOfWeek + TO + endDayOfWeek;
    }

    /**
     * Works like setMinutes(List) on day numbers; [SATURDAY, SUNDAY] is sorted to "1,7".
     */
    public void setDaysOfWeek(List daysOfWeek) {
        resetDayOfWeek();

        /* if daysOfWeek ArrayList contains 1 item means setDayOfWeek instead of
         * setDaysOfWeek
         */
        if(daysOfWeek.size()>1) {
            Collections.sort(daysOfWeek);

            this.daysOfWeek = "";
            for(int i=0;i<daysOfWeek.size()-1;i++)
                this.daysOfWeek = this.daysOfWeek + ((Integer) daysOfWeek.get(i)).intValue() + AND;

            this.daysOfWeek = this.daysOfWeek + ((Integer)daysOfWeek.get(daysOfWeek.size()-1)).intValue();
        }
        else {
            setDayOfWeek(((Integer) daysOfWeek.get(0)).intValue());
        }
    }

    public String getDaysOfWeek() {
        return daysOfWeek;
    }


    /**
     * Works like setMinutes(int, int): (1, 15) gives "1-15", and the text form is not checked
     * against 1 to 31.
     */
    public void setDaysOfMonth(int startDayOfMonth, int endDayOfMonth) {
        if(startDayOfMonth>endDayOfMonth)
            throw new IllegalArgumentException("startDayOfMonth must not be bigger than endDayOfMonth");

        resetDayOfMonth();

        if(startDayOfMonth == endDayOfMonth)
            setDayOfMonth(startDayOfMonth);
        else
            daysOfMonth = startDayOfMonth + TO + endDayOfMonth;
    }

    /**
     * Works like setMinutes(List); only a one-element list is range-checked through setDayOfMonth.
     */
    public void setDaysOfMonth(List daysOfMonth) {
        resetDayOfMonth();

        /* if daysOfMonth ArrayList contains 1 item means setDayOfMonth instead of
         * setDaysOfMonth
         */
        if(daysOfMonth.size()>1) {
            Collections.sort(daysOfMonth);

            this.daysOfMonth = "";
            for(int i=0;i<daysOfMonth.size()-1;i++)
                this.daysOfMonth = this.daysOfMonth + ((Integer) daysOfMonth.get(i)).intValue() + AND;

            this.daysOfMonth = this.daysOfMonth + ((Integer)daysOfMonth.get(daysOfMonth.size()-1)).intValue();
        }
        else {
            setDayOfMonth(((Integer) daysOfMonth.get(0)).intValue());
        }
    }

    public String getDaysOfMonth() {
        return daysOfMonth;
    }

    /**
     * Works like setMinutes(int, int): (JUN, AUG) gives "6-8".
     */
    public void setMonths(int startMonth, int endMonth) {
        if(startMonth>endMonth)
            throw new IllegalArgumentException("startMonth must not be bigger than endMonth");

        resetMonth();

        if(startMonth == endMonth)
            setMonth(startMonth);
        else
            months = startMonth + TO + endMonth;
    }

    /**
     * Works like setMinutes(List); a one-element list goes through setMonth and its 1 to 12 check.
     */
    public void setMonths(List months) {
        resetMonth();

        /* if months ArrayList contains 1 item means setMonth instead of
         * setMonths
         */
        if(months.size()>1) {
            Collections.sort(months);

            this.months = "";
            for(int i=0;i<months.size()-1;i++)
                this.months = this.months + ((Integer) months.get(i)).intValue() + AND;

            this.months = this.months + ((Integer)months.get(months.size()-1)).intValue();
        }
        else {
            setMonth(((Integer) months.get(0)).intValue());
        }
    }

    public String getMonths() {
        return months;
    }


    /**
     * Works like setMinutes(int, int): (2024, 2026) gives "2024-2026", and only equal ends are
     * checked against 1970 to 2099.
     */
    public void setYears(int startYear, int endYear) {
        if(startYear>endYear)
            throw new IllegalArgumentException("startYear must not be bigger than endYear");

        resetYear();

        if(startYear == endYear)
            setYear(startYear);
        else
            years = startYear + TO + endYear;
    }

    /**
     * Works like setMinutes(List); only a one-element list is range-checked through setYear.
     */
    public void setYears(List years) {
        resetYear();

        /* if years ArrayList contains 1 item means setYear instead of
         * setYears
         */
        if(years.size()>1) {
            Collections.sort(years);

            this.years = "";
            for(int i=0;i<years.size()-1;i++)
                this.years = this.years + ((Integer) years.get(i)).intValue() + AND;

            this.years = this.years + ((Integer)years.get(years.size()-1)).intValue();
        }
        else {
            setYear(((Integer) years.get(0)).intValue());
        }
    }

    public String getYears() {
        return years;
    }

    /**
     * Each reset clears both forms of one field; the plural setters call it before writing, so
     * only the form they write is set afterwards.
     */
    private void resetMinute() {
        minute = -1;
        minutes = null;
    }

    private void resetHour() {
        hour = -1;
        hours = null;
    }

    private void resetDayOfWeek() {
        dayOfWeek = -1;
        daysOfWeek = null;
    }

    private void resetDayOfMonth() {
        dayOfMonth = -1;
        daysOfMonth = null;
    }

    private void resetMonth() {
        month = -1;
        months = null;
    }

    private void resetYear() {
        year = -1;
        years = null;
    }
}
