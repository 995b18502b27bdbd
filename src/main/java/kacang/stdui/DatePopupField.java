package kacang.stdui;

import java.text.SimpleDateFormat;

import kacang.ui.Event;
import kacang.ui.Forward;

/**
 * A date typed or picked from the browser's calendar, posted under the absolute name
 * as yyyy-MM-dd. An optional field may be left empty, and its date is then null.
 */
public class DatePopupField extends DateField {
    public static final String POSTED_FORMAT = "yyyy-MM-dd";

    private boolean optional;

    public DatePopupField() {
        super();
    }

    public DatePopupField(String name) {
        super(name);
    }

    public boolean isOptional() {
        return optional;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
        if (optional) {
            setDate(null);
        }
    }

    /**
     * Gets the date as posted, or "".
     */
    public String getPostedValue() {
        return getDate() != null ? new SimpleDateFormat(POSTED_FORMAT).format(getDate()) : "";
    }

    public Forward onSubmit(Event evt) {
        String value = evt.getRequest().getParameter(getAbsoluteName());
        if ((value == null || value.trim().length() == 0) && isOptional()) {
            setDate(null);
            performValidation(evt);
            return null;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(POSTED_FORMAT);
            format.setLenient(false);
            setDate(format.parse(value.trim()));
            performValidation(evt);
        }
        catch (Exception e) {
            markInvalid();
        }
        return null;
    }

    public String getDefaultTemplate() {
        return "datePopupField";
    }
}
