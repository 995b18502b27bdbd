/*
 * Shows every field of a single log entry as read-only caption and value labels, followed by a
 * Done button. setEntryId stores the id and reruns init, which recreates all labels. Each
 * onRequest then loads the entry through LogService and fills the labels, or blanks them when no
 * id is set. Any action simply returns the "done" forward.
 */
package kacang.services.log.ui;

import java.text.DateFormat;

import kacang.Application;
import kacang.services.log.Entry;
import kacang.services.log.LogException;
import kacang.services.log.LogService;
import kacang.stdui.Button;
import kacang.stdui.Form;
import kacang.stdui.Label;
import kacang.ui.Event;
import kacang.ui.Forward;
import kacang.util.Log;

public class LogView extends Form {
    /**
     * Returned by actionPerformed for every action, not only for the Done button.
     */
    public static final String FORWARD_DONE = "done";

    protected Label labelId;
    protected Label entryDate;
    protected Label elementId;
    protected Label user;
    protected Label entryLabel;
    protected Label entryDescription;
    protected Label entryIp;
    protected Label sessionId;
    protected Label entryModule;
    protected Button done;

    protected String entryId;
    protected Entry entry;

    public LogView() {}

    public LogView(String name) {
        super(name);
    }

    public void init() {
        super.init();

        // Two columns pair each caption label with its value label, which is why children are
        // added in caption-then-value order.
        setColumns(2);
        labelId = new Label("labelId");
        entryDate = new Label("entryDate");
        elementId = new Label("elementId");
        user = new Label("user");
        entryLabel = new Label("entryLabel");
        entryDescription = new Label("entryDescription");
        entryIp = new Label("entryIp");
        sessionId = new Label("sessionId");
        entryModule = new Label("module");
        done = new Button("done", "Done");

        // Clearing the children first means that a repeated init, as setEntryId triggers, rebuilds
        // the grid without duplicating rows.
        removeChildren();
        addChild(new Label("labelEntryId", "Entry ID"));
        addChild(labelId);
        addChild(new Label("labelDate", "Date"));
        addChild(entryDate);
        addChild(new Label("labelModule", "Module"));
        addChild(entryModule);
        addChild(new Label("labelElement", "Element ID"));
        addChild(elementId);
        addChild(new Label("labelUser", "User"));
        addChild(user);
        addChild(new Label("labelLabel", "Label"));
        addChild(entryLabel);
        addChild(new Label("labelDescription", "Description"));
        addChild(entryDescription);
        addChild(new Label("labelIp", "IP Address"));
        addChild(entryIp);
        addChild(new Label("labelSessionId", "Session ID"));
        addChild(sessionId);
        // The empty caption fills the left cell, so the Done button lands in the value column.
        addChild(new Label("labelButton", ""));
        addChild(done);
    }

    public void onRequest(Event evt) {
        super.onRequest(evt);

        // A null or empty id takes the else branch and blanks every label.
        if (entryId != null && !"".equals(entryId)) {
            try {
                LogService service = (LogService) Application.getInstance().getService(LogService.class);
                // LogService.getEntry passes through LogDao.selectEntry, which returns the first
                // matching row, or null when no row matches.
                Entry entry = service.getEntry(entryId);

                labelId.setText(entry.getEntryId());
                // Formats date and time in LONG style for the JVM default locale.
                DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
                entryDate.setText(dateFormat.format(entry.getEntryDate()));
                entryModule.setText(entry.getModule());
                elementId.setText(entry.getElementId());
                // Shows the user as the name followed by the id in brackets, for example "name
                // [id]".
                user.setText(entry.getUserName() + " [" + entry.getUserId() + "]");
                entryLabel.setText(entry.getEntryLabel());
                entryDescription.setText(entry.getEntryDescription());
                entryIp.setText(entry.getEntryIp());
                sessionId.setText(entry.getSessionId());
            }
            catch (LogException e) {
                // The failure is only logged. The labels keep whatever text they held, which is
                // empty right after setEntryId has rerun init.
                Log.getLog(getClass()).error("", e);
            }
        }
        else {
            this.entry = null;
            labelId.setText("");
            entryDate.setText("");
            entryModule.setText("");
            elementId.setText("");
            user.setText("");
            entryLabel.setText("");
            entryDescription.setText("");
            entryIp.setText("");
            sessionId.setText("");
        }
    }

    /**
     * Returns FORWARD_DONE for every event, so the view never changes state here.
     */
    public Forward actionPerformed(Event evt) {
        return new Forward(FORWARD_DONE);
    }

    public String getEntryId() {
        return entryId;
    }

    /**
     * Because init replaces every label object, Label references taken from the getters before
     * this call no longer belong to the form.
     */
    public void setEntryId(String entryId) {
        this.entryId = entryId;
        init();
    }

    public Label getLabelId() {
        return labelId;
    }

    /**
     * Only the field is replaced. The new label is not added as a child, and the next init
     * overwrites it.
     */
    public void setLabelId(Label labelId) {
        this.labelId = labelId;
    }

    public Label getEntryDate() {
        return entryDate;
    }

    public void setEntryDate(Label entryDate) {
        this.entryDate = entryDate;
    }

    public Label getElementId() {
        return elementId;
    }

    public void setElementId(Label elementId) {
        this.elementId = elementId;
    }

    public Label getUser() {
        return user;
    }

    public void setUser(Label user) {
        this.user = user;
    }

    public Label getEntryLabel() {
        return entryLabel;
    }

    public void setEntryLabel(Label entryLabel) {
        this.entryLabel = entryLabel;
    }

    public Label getEntryDescription() {
        return entryDescription;
    }

    public void setEntryDescription(Label entryDescription) {
        this.entryDescription = entryDescription;
    }

    public Label getEntryIp() {
        return entryIp;
    }

    public void setEntryIp(Label entryIp) {
        this.entryIp = entryIp;
    }

    public Label getSessionId() {
        return sessionId;
    }

    public void setSessionId(Label sessionId) {
        this.sessionId = sessionId;
    }

    public Label getEntryModule() {
        return entryModule;
    }

    public void setEntryModule(Label entryModule) {
        this.entryModule = entryModule;
    }

    public Button getDone() {
        return done;
    }

    public void setDone(Button done) {
        this.done = done;
    }
}
