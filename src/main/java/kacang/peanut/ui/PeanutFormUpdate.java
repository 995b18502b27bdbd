package kacang.peanut.ui;

import java.util.Iterator;
import java.util.Map;

import kacang.model.DataObjectNotFoundException;
import kacang.peanut.model.Peanut;
import kacang.peanut.model.PeanutInspector;
import kacang.peanut.model.PeanutProperty;
import kacang.stdui.Button;
import kacang.stdui.FormField;
import kacang.stdui.Label;
import kacang.ui.Event;
import kacang.ui.Forward;
import kacang.util.Log;

/**
 * Use this widget to generate a Form that updates an object automatically.<br/>
 *
 * The form fields are populated using the Peanut <code>load</code> method.
 *
 * <pre>
 *
 * Examples:
 *
 * 1. Initialising an instance:
 * <code>
 * updateForm = new PeanutFormUpdate("updateForm", "com.example.model.MyPeanut");
 * </code>
 *
 * <i>Update with the correct Peanut object</i>
 *
 * 2. Setting the ID of the object to be updated:
 * <code>
 * updateForm.setId(yourPeanutId);
 * </code>
 *
 * 3. Updating <code>Forward</code>s:
 * <code>
 * Forward invalid = new Forward(PeanutForm.FORM_INVALID, "/myInvalidPage.jsp");
 * updateForm.addForward(invalid);
 * Forward fail = new Forward(PeanutForm.FORWARD_FAILED, "/myFailPage.jsp");
 * updateForm.addForward(fail);
 * Forward update = new Forward(PeanutFormUpdate.FORWARD_UPDATE, "/myPage.jsp");
 * updateForm.addForward(update);
 * Forward delete = new Forward(PeanutFormUpdate.FORWARD_DELETE, "/deleted.jsp");
 * updateForm.addForward(delete);
 * </code>
 *
 * <i>Update the local path with your path</i>
 *
 * 4. Results:
 * <ul>
 * <li>on a successful update, <code>FORWARD_UPDATE</code> is triggered;
 * <li>if the update fails, <code>FORWARD_FAILED</code> is triggered;
 * <li>if no ID has been set, <code>FORM_INVALID</code> is triggered;
 * <li>if the user clicks the Delete button, the object is deleted and
 * <code>FORWARD_DELETE</code> is triggered.
 * </ul>
 *
 * </pre>
 *
 */
public class PeanutFormUpdate extends PeanutForm {

    /** Forward for successful update. */
    public static final String FORWARD_UPDATE = "update";

    /** Forward for successful deletion. **/
    public static final String FORWARD_DELETE = "delete";

    /** The identifier for the object to be updated. */
    private String id;

    /** Permission to allow deletion of this Peanut from Database. */
    private String delete;

    /** Update button with text "Update". */
    private Button buttonUpdate;
    /** Delete button with text "Delete". */
    private Button buttonDelete;

    /**
     * Default constructor.
     */
    public PeanutFormUpdate() {
    }

    public PeanutFormUpdate(String name) {
        super(name);
    }

    /**
     * Constructor to create an update form for the given class.
     * @param name
     * @param type
     */
    public PeanutFormUpdate(String name, String type) {
        super(name, type);
    }

    /**
     * @see kacang.ui.Widget#onRequest(Event)
     * @param evt
     */
    public void onRequest(Event evt) {
        // Fields must exist before populateForm can fill them by name.
        initForm();
        populateForm();
    }

    public void initForm() {
        super.initForm();

        buttonUpdate = new Button("buttonUpdate");
        buttonUpdate.setText("Update");
        addChild(buttonUpdate);
        // Boolean.valueOf is true only for "true" in any letter case, so null or any other text
        // leaves out the Delete button.
        if (Boolean.valueOf(delete).booleanValue()) {
            buttonDelete = new Button("buttonDelete");
            buttonDelete.setText("Delete");
            addChild(buttonDelete);
        }

    }

    /**
     * Fills the form fields with the values of the object with the current ID.
     */
    protected void populateForm() {
        // With no ID, the fields keep the values initForm gave them.
        if (getId() == null) {
            return;
        }

        try {
            // We need to do a load to get an updated object.
            Peanut peanut = getPeanut();
            // The object is reloaded so the fields show what is stored, not the template instance.
            peanut = peanut.load(getId());

            final PeanutInspector inspector = peanut.getInspector();
            final Map properties = inspector.inspect(peanut);

            // Invalid flags from an earlier submit are cleared on the form and on each field
            // before refilling.
            setInvalid(false);
            final Iterator i = getChildren().iterator();
            while (i.hasNext()) {
                final Object obj = i.next();
                if (obj instanceof FormField) {
                    FormField field = (FormField) obj;
                    field.setInvalid(false);

                    // Fields are matched to properties by name, and a field with no matching
                    // property is passed a null property.
                    final PeanutProperty property = (PeanutProperty) properties.get(field.getName());
                    field = inspector.setWidget(field, property);
                }
            }

        } catch (DataObjectNotFoundException e) {
            // We cannot find the object stored in our database
            removeChildren();
            // Only this label remains, so the form has no buttons until initForm runs again.
            final Label label = new Label("errorLabel", "Object " + getId() + " unavailable");
            addChild(label);

        } catch (Exception e) {
            Log.getLog(getClass()).error("Unable to populate form " + e.toString(), e);
            // Called after a successful update, this exception makes onValidate return
            // FORWARD_FAILED even though the update was stored.
            throw new RuntimeException("Unable to populate form " + e.toString());
        }
    }

    /**
     * This will make a call to update Peanut on the underlying database.<br/>
     * <i>The forward <code>FORWARD_UPDATE</code> will be triggered when a
     * object has been updated successfully. The forward
     * <code>FORWARD_DELETE</code> will be triggered when the Delete button
     * has been clicked.</i>
     * @param evt
     * @see kacang.stdui.Form#onValidate(Event)
     */
    public Forward onValidate(Event evt) {
        // A null, empty or whitespace-only ID is rejected before any load.
        if (getId() == null || getId().trim().length() == 0) {
            return new Forward(PeanutForm.FORM_INVALID);
        }

        try {
            Peanut peanut = getPeanut();
            peanut = peanut.load(getId());

            // The clicked button is matched by absolute name.
            String buttonClicked = findButtonClicked(evt);

            if (buttonUpdate.getAbsoluteName().equals(buttonClicked)) {
                PeanutInspector inspector = peanut.getInspector();
                Peanut newPeanut = inspector.constructObject(this, peanut);
                // The ID is set explicitly on the rebuilt object so that update targets the loaded
                // record.
                newPeanut.setId(getId());
                newPeanut.update();
                // The form is refilled from the stored state after the update.
                populateForm(); // update it
                return new Forward(PeanutFormUpdate.FORWARD_UPDATE);
            } else if (buttonDelete != null && buttonDelete.getAbsoluteName().equals(buttonClicked)) {
                //if delete is set to true
                if (Boolean.valueOf(delete).booleanValue()) {
                    peanut.delete(); //delete the peanut from db
                    setId(null); //set Id to null as the Peanut is deleted
                    removeChildren(); //remove all children
                    initForm(); //create form for next time
                }
                return new Forward(PeanutFormUpdate.FORWARD_DELETE);
            }
            // A click on any other button falls back to the parent's validation result.
            return super.onValidate(evt);

        } catch (Exception e) {
            Log.getLog(getClass()).error(e.toString(), e);

            // Failures from load, update, delete and the refill all end here.
            return new Forward(PeanutForm.FORWARD_FAILED);
        }
    }

    /**
     * Failed validation uses the same forward as a failed update.
     */
    public Forward onValidationFailed(Event evt) {
        return new Forward(PeanutForm.FORWARD_FAILED);
    }

    /**
     * Get the ID of the object to be updated.
     * @return
     */
    public String getId() {
        return id;
    }

    /**
     * Set the ID of the object to be displayed in this form for updating.
     * @param id
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Get the permission on whether to allow deletion of this Peanut from Database.
     * @return String
     */
    public String getDelete() {
        return delete;
    }

    /** 
     * Set the permission on whether to allow deletion of this Peanut from Database. If {@code delete}
     * is true, a DELETE button will be added to the form.
     * @param delete
     */
    public void setDelete(String delete) {
        this.delete = delete;
    }
}
