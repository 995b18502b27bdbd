/*
 * Declares a contact data object on the Peanut base class. The constructor registers six
 * properties, one after another. Each property gives its data type, label, form widget, column
 * type and length, and an optional validator.
 */
package example;

import java.sql.Types;

import kacang.peanut.model.Peanut;
import kacang.peanut.model.PeanutProperty;
import kacang.peanut.model.PeanutPropertyOptions;
import kacang.peanut.model.PeanutPropertyValidatorEmail;
import kacang.peanut.model.PeanutPropertyValidatorNotEmpty;
import kacang.peanut.model.PeanutPropertyValidatorNumeric;

/**
 * The peanut example's data object: a contact with a text, a number, a date, a boolean and an
 * option, stored in the table example_contact.
 */
public class Contact extends Peanut {

    /**
     * Every property passes null as its value and its column name, so each starts empty.
     * PeanutProperty documents a null column name as meaning the column takes the property's name.
     */
    public Contact() {
        addProperty(new PeanutProperty("name", DATA_STRING, "Name", FORM_TEXTFIELD, null, null, null, Types.VARCHAR, 255,
                new PeanutPropertyValidatorNotEmpty("Please enter a name")));
        addProperty(new PeanutProperty("email", DATA_STRING, "Email", FORM_TEXTFIELD, null, null, null, Types.VARCHAR, 255,
                new PeanutPropertyValidatorEmail("Please enter an email address")));
        // A column length of 0 means the column has no length, as INTEGER, DATE and TINYINT
        // columns need none.
        addProperty(new PeanutProperty("age", DATA_INT, "Age", FORM_TEXTFIELD, null, null, null, Types.INTEGER, 0,
                new PeanutPropertyValidatorNumeric("Please enter a number")));
        // The date and the boolean get no validator, passing null in its place.
        addProperty(new PeanutProperty("born", DATA_DATE, "Born", FORM_DATEFIELD, null, null, null, Types.DATE, 0, null));
        addProperty(new PeanutProperty("subscribed", DATA_BOOLEAN, "Subscribed", FORM_CHECKBOX, null, null, null, Types.TINYINT, 0, null));
        addProperty(new PeanutProperty("colour", DATA_STRING, "Colour", FORM_SELECTBOX, null,
                new PeanutPropertyOptions("red=Red;green=Green;blue=Blue"), null, Types.VARCHAR, 20, null));
    }
}
