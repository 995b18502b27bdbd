/*
 * Shows one stored peanut as label and value pairs. onRequest runs setup, which loads the object
 * of the configured type by its ID, or by the first row whose key column equals that ID, and
 * rebuilds the panel's children. Each inspected property adds a caption label and a value label,
 * and with two columns each row pairs them. A missing object, or any other failure, replaces the
 * children with a single unavailable message.
 */
package kacang.peanut.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import kacang.model.DataObjectNotFoundException;
import kacang.peanut.model.Peanut;
import kacang.peanut.model.PeanutInspector;
import kacang.peanut.model.PeanutProperty;
import kacang.stdui.Label;
import kacang.stdui.Panel;
import kacang.ui.Event;
import kacang.util.Log;

/**
 * Use this widget to generate a <code>Panel</code> that displays the properties of an object in the database.
 */
public class PeanutView extends Panel {
    private Peanut peanut;
    private String type;
    private String key;
    private String id;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Peanut getPeanut() {
        return peanut;
    }

    public String getDefaultTemplate() {
        return "peanut/peanutView";
    }

    public void onRequest(Event evt) {
        setup();
    }

    protected void setup() {
        // A null or blank ID returns at once, leaving the children and the peanut from any earlier
        // request in place.
        if (getId() == null || getId().trim().length() == 0) {
            return;
        }

        try {
            peanut = PeanutInspector.newInstance(type);

            // get object
            if (key == null) {
                peanut = peanut.load(getId());
            } else {
                // search by key
                Object[] args = new Object[] { getId() };
                // Asks for at most one row starting at 0, with no property list or sort; if
                // several rows share the key value, find decides which comes first.
                Collection results = peanut.find(key+"=?", args, null, null, false, 0, 1);
                if (results.size() == 0) {
                    throw new DataObjectNotFoundException();
                }
                peanut = (Peanut) results.iterator().next();
            }

            // populate
            removeChildren();
            setColumns(2);

            Map propertyMap = peanut.getInspector().inspect(peanut);

            Iterator i = new ArrayList(propertyMap.values()).iterator();
            while (i.hasNext()) {
                PeanutProperty property = (PeanutProperty) i.next();
                String name = property.getName();
                String label = property.getLabel();
                Object obj = property.getValue();
                // A null property value is shown as an empty string rather than "null".
                String value = (obj != null ? obj.toString() : "");

                addChild(new Label("label_" + name, label));
                addChild(new Label(name, value));
            }
        }
        catch (DataObjectNotFoundException e) {
            // We cannot find the object stored in our database
            removeChildren();
            // On this path, peanut stays the fresh instance from newInstance, because the load or
            // lookup failed before it could be reassigned.
            final Label label = new Label("errorLabel", "Object " + getId() + " unavailable");
            addChild(label);
        }
        catch (Exception e) {
            // Any other failure is logged with its cause, and the panel says the object is
            // unavailable instead of showing the previous one.
            Log.getLog(getClass()).error("Error loading " + getType() + " with ID " + getId(), e);
            peanut = null;
            removeChildren();
            addChild(new Label("errorLabel", "Object " + getId() + " unavailable"));
        }
    }
}
