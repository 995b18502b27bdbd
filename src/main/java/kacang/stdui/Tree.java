/*
 * Holds the settings a template needs to draw a tree from any model object. Those settings name
 * the properties that give a node's id, its label and its children, which default to "id", "name"
 * and "children", plus an optional title. The only request handling records the "id" parameter as
 * the selected node before passing the event on.
 */
package kacang.stdui;

import kacang.ui.Event;
import kacang.ui.Forward;
import kacang.ui.Widget;

/**
 * Represents a tree to be displayed in a Web page.
 */
public class Tree extends Widget {

    /**
     * Plain Object: this class places no structure on the model. The property names below say how
     * nodes are read.
     */
    private Object model;
    private String displayId;
    private String displayProperty;
    private String displayTitle;
    private String childrenProperty;
    private String selectedId;

    public Tree() {
        displayId = "id";
        displayProperty = "name";
        childrenProperty = "children";
    }

    public Tree(String name) {
        super(name);
        displayId = "id";
        displayProperty = "name";
        childrenProperty = "children";
    }

    public Object getModel() {
        return model;
    }

    public void setModel(Object model) {
        this.model = model;
    }

    public String getDisplayProperty() {
        return displayProperty;
    }

    public void setDisplayProperty(String displayProperty) {
        this.displayProperty = displayProperty;
    }

    public String getChildrenProperty() {
        return childrenProperty;
    }

    public void setChildrenProperty(String childrenProperty) {
        this.childrenProperty = childrenProperty;
    }

    public String getDisplayId() {
        return displayId;
    }

    public void setDisplayId(String displayId) {
        this.displayId = displayId;
    }

    public String getDisplayTitle() {
        return displayTitle;
    }

    public void setDisplayTitle(String displayTitle) {
        this.displayTitle = displayTitle;
    }

    public String getSelectedId() {
        return selectedId;
    }

    public void setSelectedId(String selectedId) {
        this.selectedId = selectedId;
    }

    public String getDefaultTemplate() {
        return "tree";
    }

    public Forward actionPerformed(Event evt) {
        // A request without an "id" parameter sets the selection to null, which clears any earlier
        // choice.
        String selectedId = evt.getRequest().getParameter("id");
        setSelectedId(selectedId);
        return super.actionPerformed(evt);
    }
}
