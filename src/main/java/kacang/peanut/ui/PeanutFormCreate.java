package kacang.peanut.ui;

import kacang.peanut.model.Peanut;
import kacang.peanut.model.PeanutInspector;
import kacang.stdui.Button;
import kacang.ui.Event;
import kacang.ui.Forward;
import kacang.util.Log;

/**
 * Use this widget to generate a Form that creates a new object automatically.
 * <i>The forward <code>FORWARD_SUCCESS</code> will be triggered when a new
 * object has been created successfully, otherwise <code>FORWARD_FAILED</code>
 * is triggered.</i><br/>
 *
 * <pre>
 *
 * Examples:
 *
 * 1. Initialising an instance:
 * <code>
 * addForm = new PeanutFormCreate("addForm", "com.example.model.MyPeanut");
 * </code>
 *
 * <i>Update with the correct Peanut object</i>
 *
 * 2. Updating <code>Forward</code>s:
 * <code>
 * Forward fail = new Forward(PeanutForm.FORWARD_FAILED, "/myFailPage.jsp");
 * addForm.addForward(fail);
 * Forward success = new Forward(PeanutForm.FORWARD_SUCCESS, "/myPage.jsp");
 * addForm.addForward(success);
 * </code>
 *
 * <i>Update the local path with your path</i>
 *
 * </pre>
 *
 */
public class PeanutFormCreate extends PeanutForm {
    /**
     * Default constructor.
     */
    public PeanutFormCreate() {
    }

    public PeanutFormCreate(String name) {
        super(name);
    }

    /**
     * Constructor to create a form for the given class.
     * @param name
     * @param type
     */
    public PeanutFormCreate(String name, String type) {
        super(name, type);
    }

    /**
     * Fields are built first, so the Create button always comes after them.
     */
    public void initForm() {
        super.initForm();

        final Button buttonSubmit = new Button("buttonCreate");
        buttonSubmit.setText("Create");

        addChild(buttonSubmit);
    }

    /**
     * 
     * @param evt
     * @see kacang.ui.Widget#onRequest(Event)
     */
    public void onRequest(Event evt) {
        // Fields are rebuilt on every request from a new peanut instance.
        initForm();
    }

    /**
     * 
     * @param evt
     * @see kacang.stdui.Form#onValidate(Event)
     */
    public Forward onValidate(Event evt) {
        try {
            // If initForm found no type or failed, the peanut is null and the resulting exception
            // ends in FORWARD_FAILED.
            Peanut peanut = getPeanut();

            PeanutInspector inspector = peanut.getInspector();
            // The object to create is built from this form together with the current peanut.
            Peanut newPeanut = inspector.constructObject(this, peanut);
            newPeanut.create();

            // We've successfully create our object, now remove all the children.
            removeChildren();

            // Now re-create the form for the next time.
            initForm();

            return new Forward(PeanutForm.FORWARD_SUCCESS);

        } catch (Exception e) {
            Log.getLog(getClass()).error(e.toString(), e);

            // Just forward to failure page.
            return new Forward(PeanutForm.FORWARD_FAILED);
        }
    }

    /**
     * Failed validation uses the same forward as a failed create.
     */
    public Forward onValidationFailed(Event evt) {
        return new Forward(PeanutForm.FORWARD_FAILED);
    }
}
