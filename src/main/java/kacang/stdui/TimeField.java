/*
 * Holds a time of day as a Date. It moves that time between two request fields (hour and minute)
 * and a formatted string value. onSubmit rebuilds the Date from the hour and minute parameters.
 * getValue and setValue format and parse through the DateFormat set by setFormat, which starts out
 * null, so setFormat has to be called before either of them.
 */
package kacang.stdui;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kacang.Application;
import kacang.ui.Event;
import kacang.ui.Forward;
import kacang.util.Log;

/**
 * Represents a time field widget in a Web page.
 */

public class TimeField extends FormField {

    /**
     * Added to the absolute name to form the two request parameter names, for example "start*hour"
     * and "start*minute".
     */
    public static final String SUFFIX_HOUR = "*hour";
    public static final String SUFFIX_MINUTE = "*minute";

    private String format;
    private Date date;
    private DateFormat dateFormat;

    public TimeField() {
        setDate(new java.util.Date());
    }

    public TimeField(String name) {
        super(name);
        setDate(new java.util.Date());
    }

    public TimeField(String name, java.util.Date date) {
        super(name);
        setDate(date);
    }

    public Object getValue() {
        return dateFormat.format(getDate());
    }

    /**
     * If parsing fails, the failure is logged and the current date is kept.
     */
    public void setValue(Object value) {
        try {
            setDate(dateFormat.parse(value.toString()));
        }
        catch (Exception e) {
            Log.getLog(getClass()).error(e.toString(), e);
        }
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        //get locale
        Locale locale = Application.getInstance().getLocale();

        this.format = format;
        // A null format falls back to DateFormat.getInstance(), which does not use the application
        // locale. Strict parsing rejects out-of-range text such as hour 25 under "HH:mm".
        dateFormat = (format != null) ? new SimpleDateFormat(getFormat(), locale) : DateFormat.getInstance();
        dateFormat.setLenient(false);
    }

    public Date getDate() {
        return date;
    }

    public Calendar getCalendar() {
        if (getDate() == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(getDate());
        return cal;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getHour() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(getDate());
        // Hour in 24-hour form, 0 to 23, in the default time zone.
        return cal.get(Calendar.HOUR_OF_DAY);
    }

    public int getMinute() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(getDate());
        return cal.get(Calendar.MINUTE);
    }

    public String getHourName() {
        return getAbsoluteName() + SUFFIX_HOUR;
    }

    public String getMinuteName() {
        return getAbsoluteName() + SUFFIX_MINUTE;
    }

    public Forward onSubmit(Event evt) {
        try {
            String hourStr = evt.getRequest().getParameter(getHourName());
            String minuteStr = evt.getRequest().getParameter(getMinuteName());

            int hour = Integer.parseInt(hourStr);
            int minute = Integer.parseInt(minuteStr);

            Calendar cal = Calendar.getInstance();
            // clear() resets every field, so the result is the epoch date with only the hour and
            // minute set.
            cal.clear();

            // With lenient mode off, an out-of-range value such as minute 60 throws when getTime()
            // is called, instead of rolling over into the next hour.
            cal.setLenient(false);
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);

            setDate(cal.getTime());

            performValidation(evt);

            return null;
        }
        catch (Exception e) {
        }
        // Reached when a parameter is missing or non-numeric, or the time is out of range. The
        // field and its parent form are both marked invalid, and the stored date is left
        // unchanged.
        setInvalid(true);
        Form form = getParentForm();
        if (form != null) {
            form.setInvalid(true);
        }
        return null;
    }

    public String getDefaultTemplate() {
        return "timefield";
    }

}
