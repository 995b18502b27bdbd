/*
 * A form of permission checkboxes. init reads the application's permissions map and adds one
 * checkbox per permission, grouped by module. It keeps two ordered maps of checkbox names: one
 * keyed by module and one keyed by the module's display label. The getPermissions overloads then
 * read checkbox states back and turn the checkbox names into dotted permission names.
 */
package kacang.services.security.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kacang.Application;
import kacang.stdui.CheckBox;
import kacang.stdui.Form;

import org.apache.commons.collections.SequencedHashMap;

public class PermissionsForm extends Form {
    private static String DEFAULT_TEMPLATE = "security/permissionsForm";

    private Map permissions;
    private Map permissionsForDisplay;

    public PermissionsForm() {
    }

    public PermissionsForm(String name) {
        super(name);
    }

    public void init() {
        removeChildren();

        // SequencedHashMap keeps insertion order, so modules appear in the same order as in the
        // application map.
        Map tmpPermissions = new SequencedHashMap();
        permissionsForDisplay = new SequencedHashMap();
        Application app = Application.getInstance();

        this.permissions = app.getPermissionsMap();

        Iterator it = this.permissions.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            String moduleLabel = app.getMessage(key, key);
            // The list is copied, so renaming its entries below leaves the application's
            // permissions map untouched.
            ArrayList innerList = new ArrayList((ArrayList) this.permissions.get(key));

            int size = innerList.size();
            // Modules with no permissions get neither checkboxes nor an entry in either map.
            if (size > 0) {

                for (int j=0; j<=size-1; j++) {
                    // Example: "kacang.services.security.Group.add" becomes the checkbox named
                    // "kacang_services_security_Group_add". The checkbox label is the message for
                    // the dotted name.
                    String perm = ((String) innerList.get(j)).replace('.', '_');
                    CheckBox cb = new CheckBox(perm);
                    cb.setText(app.getMessage((String)innerList.get(j), (String)innerList.get(j)));
                    addChild(cb);
                    innerList.set(j, perm);
                }
                tmpPermissions.put(key, innerList);
                permissionsForDisplay.put(moduleLabel, innerList);
            }
        }
        // From here on, permissions maps module keys to checkbox names; both maps hold the same
        // list instances.
        this.permissions = tmpPermissions;
    }

    public Map getPermissionsForDisplay() {
        return permissionsForDisplay;
    }

    public Map getPermissions() {
        return permissions;
    }

    public void setPermissions(HashMap permissions) {
        this.permissions = permissions;
    }

    public void setPermissions(String name, Collection col) {
        this.permissions.put(name, col);
    }

    /**
     * Appends to the module's existing list, or starts a new list when the module is absent.
     */
    public void setPermissions(String name, String value) {
        ArrayList col = new ArrayList();
        if (this.permissions.containsKey(name))
            col = (ArrayList) this.permissions.get(name);
        col.add(value);
        this.permissions.put(name, col);
    }

    public String getDefaultTemplate() {
        return DEFAULT_TEMPLATE;
    }

    public void setChecked(String name, boolean checked) {
        CheckBox cb = (CheckBox) this.getChild(name);
        if (cb != null)
            cb.setChecked(checked);
    }

    /**
     * Returns one collection per module, in module order, and does not flatten them into a single
     * list.
     */
    public Collection getPermissions(boolean value) {
        Collection permissionsList = new ArrayList();
        Map tmpPermissions = this.getPermissions();

        Iterator mapIt = tmpPermissions.keySet().iterator();

        while (mapIt.hasNext()) {
            String key = (String) mapIt.next();
            permissionsList.add(this.getPermissions(key, value));
        }
        return permissionsList;
    }

    /**
     * Collects the module's permissions whose checkbox state equals value, turning underscores
     * back into dots. Passing true gives the granted permissions, and passing false gives the
     * rest.
     */
    public Collection getPermissions(String module, boolean value) {
        ArrayList tempPermissions = (ArrayList) this.getPermissions().get(module);
        Iterator it = tempPermissions.iterator();
        Collection permissionsList = new ArrayList();

        while (it.hasNext()) {
            String permission = (String) it.next();
            CheckBox cb = (CheckBox) this.getChild(permission);
            if (cb != null && cb.isChecked() == value) {
                permissionsList.add(permission.replace('_', '.'));
            }
        }
        return permissionsList;
    }

}
