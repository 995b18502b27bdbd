/*
 * Keeps a date that is edited as three posted fields, day, month and year, each named after the
 * field's absolute name plus a suffix. onSubmit rebuilds the date from those fields and then runs
 * validation, and getValue gives the date as text in the field's format.
 */
package kacang.stdui;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kacang.ui.Event;
import kacang.ui.Forward;

/**
 * A date picked as a day, a month (1 to 12) and a year, posted under the absolute
 * name with the suffixes *day, *month and *year. Its value is the date in its format.
 */
public class DateField extends FormField {
    public static final String SUFFIX_DAY = "*day";
    public static final String SUFFIX_MONTH = "*month";
    public static final String SUFFIX_YEAR = "*year";
    public static final String DEFAULT_FORMAT = "yyyy-MM-dd";

    /**
     * Both constructors set this to the time of construction, so it is null only when set to null,
     * and then getValue and getCalendar return null.
     */
    private Date date;
    private String format = DEFAULT_FORMAT;

    public DateField() {
        super();
        setDate(new Date());
    }

    public DateField(String name) {
        super(name);
        setDate(new Date());
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public Object getValue() {
        // A new formatter is built from the current format on each call, so a later setFormat
        // takes effect at once.
        return date != null ? new SimpleDateFormat(format).format(date) : null;
    }

    public void setValue(Object value) {
        // A value of any other type, such as a String, is ignored and the current date is kept.
        if (value instanceof Date) {
            setDate((Date) value);
        }
    }

    public Calendar getCalendar() {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    public String getDayName() {
        return getAbsoluteName() + SUFFIX_DAY;
    }

    public String getMonthName() {
        return getAbsoluteName() + SUFFIX_MONTH;
    }

    public String getYearName() {
        return getAbsoluteName() + SUFFIX_YEAR;
    }

    public Forward onSubmit(Event evt) {
        try {
            Calendar cal = Calendar.getInstance();
            // Clearing zeroes the time fields, so the date falls at midnight, and non-lenient mode
            // makes getTime throw for a day 31 with month 4 instead of rolling over.
            cal.clear();
            cal.setLenient(false);
            // The posted month runs from 1 to 12 while Calendar counts from 0, hence the minus
            // one; a missing or non-numeric parameter makes parseInt throw into the catch.
            cal.set(Integer.parseInt(evt.getRequest().getParameter(getYearName())),
                    Integer.parseInt(evt.getRequest().getParameter(getMonthName())) - 1,
                    Integer.parseInt(evt.getRequest().getParameter(getDayName())));
            setDate(cal.getTime());
            performValidation(evt);
            return null;
        }
        catch (Exception e) {
            // On failure the previous date is kept and validation is skipped.
            markInvalid();
        }
        return null;
    }

    /**
     * Marks the field invalid, and also the parent form when there is one, so that the whole form
     * fails.
     */
    protected void markInvalid() {
        setInvalid(true);
        Form form = getParentForm();
        if (form != null) {
            form.setInvalid(true);
        }
    }

    public String getDefaultTemplate() {
        return "datefield";
    }
}
