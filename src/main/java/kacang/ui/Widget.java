package kacang.ui;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kacang.runtime.ui.Displayable;

import org.apache.commons.collections.SequencedHashMap;

/** An abstract class for Widgets. New Widgets must extend this class
 *The Widget class stores a List of children which are indexed
 *by name, a Map of attributes indexed by String keys and a List of EventListeners.<br>
 *Each Widget must set a name which may be used for lookup.
 */
public abstract class Widget implements HtmlAttributes, EventListener, RequestEventListener, Displayable, Serializable {

    public final static String SEPARATOR_WIDGET = ".";
    public final static String DEFAULT_TEMPLATE = "widget";

    private WidgetManager widgetManager;
    /**
     * Cached. setParent recomputes it, and getAbsoluteName fills it lazily while null. equals and
     * hashCode depend on it.
     */
    private String absoluteName;
    protected String name;
    protected Widget parent;

    protected Map childMap;
    protected Map attributeMap;
    protected List eventListenerList;
    protected List requestListenerList;
    protected Map forwardMap;

    protected String template;
    protected boolean hidden;
    protected String permission;
    protected String message;

    protected int colspan = 1;
    protected int rowspan = 1;
    protected String align = "left";
    protected String valign = "top";

    /**
     * Default constructor.
     */
    public Widget() {
        // SequencedHashMap keeps insertion order, so children, attributes and forwards iterate in
        // the order they were added.
        childMap=new SequencedHashMap();
        eventListenerList=new ArrayList();
        requestListenerList=new ArrayList();
        attributeMap=new SequencedHashMap();
        forwardMap=new SequencedHashMap();
    }

    /**
     * Constructor that sets the name of this widget.
     * @param name
     */
    public Widget(String name) {
        this();
        setName(name);
    }

    /**
     * Initializes this Widget. May and should be called by subclasses
     * to initialise any needed components, for example other widgets.
     */
    public void init() {
        // does nothing, may be overridden for initialisation
    }

    /**
     * Returns the default template for this Widget
     * @return String
     */
    public String getDefaultTemplate() {
        return DEFAULT_TEMPLATE;
    }

    /** Fires the Event to the EventListeners<br>
     * @param evt
     * @return Forward
     */
    public Forward actionPerformed(Event evt) {
        return fireActionEvent(evt);
    }

    /** Fires the Event to the RequestEventListeners<br>
     * @param evt
     */
    public void onRequest(Event evt) {
        fireRequestEvent(evt);
    }

    /** Fires the event and returns a Forward object from one of the EventListeners<br>
     * @param event
     * @return Forward
     */
    protected Forward fireActionEvent(Event event) {
        Forward forward = null;
        // Iterating a copy lets a listener add or remove listeners during dispatch without a
        // ConcurrentModificationException. Such changes take effect from the next event.
        Iterator iterator = new ArrayList(eventListenerList).iterator();
        while (iterator.hasNext()) {
            EventListener ael = (EventListener) iterator.next();
            // Every listener runs even after a forward is found. The first non-null result wins
            // and later ones are discarded.
            Forward result = ael.actionPerformed(event);

            //Right now, the first not-null forward recieved will be considered the
            //forward
            if (forward == null) {
                forward = result;
            }
        }
        return forward;
    }

    /**
     * Fires an event for all listeners to do what they have to do
     * ie. update the model of this widget.
     * @param evt
     */
    protected void fireRequestEvent(Event evt) {
        // Same copy-before-dispatch as fireActionEvent.
        Iterator iterator = new ArrayList(requestListenerList).iterator();

        while (iterator.hasNext()) {
            RequestEventListener rel = (RequestEventListener) iterator.next();
            rel.onRequest(evt);
        }
    }

    /** Adds a RequestEventListener to the EventListener list.<br>
     * @param rel
     */
    public void addRequestListener(RequestEventListener rel) {
        requestListenerList.add(rel);
    }

    /** Removes a RequestEventListener from the EventListener list.<br>
     * @param rel
     */
    public void removeRequestListener(RequestEventListener rel) {
        requestListenerList.remove(rel);
    }

    /** Returns the RequestEventListenerList<br>
     * @return Collection
     */
    public Collection getRequestEventListenerList() {
        // The live list, not a copy; changes made through it affect dispatch.
        return requestListenerList;
    }

    /** Adds a EventListener to the EventListener list.<br>
     * @param ael
     */
    public void addEventListener(EventListener ael) {
        eventListenerList.add(ael);
    }

    /** Removes a EventListener from the EventListener list.<br>
     * @param ael
     */
    public void removeEventListener(EventListener ael) {
        eventListenerList.remove(ael);
    }

    /** Returns the EventListenerList<br>
     * @return Collection
     */
    public Collection getEventListenerList() {
        // The live list, not a copy; changes made through it affect dispatch.
        return eventListenerList;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    /** Returns a child of this Widget by its name<br>
     * @param name
     * @return Widget
     */
    public Widget getChild(String name) {
        return (Widget) childMap.get(name);
    }

    /** Returns the List of the child Widgets<br>
     * @return Collection
     */
    public Collection getChildren() {
        // A copy, so callers may remove children while iterating over it.
        return new ArrayList(childMap.values());
    }

    /**
     * Returns a copy of the map containing all children of this Widget.
     * @return A copy of the map containing all children of this Widget.
     */
    public Map getChildMap() {
        // A plain HashMap, so unlike the internal map this copy does not keep insertion order.
        return new HashMap(childMap);
    }

    /** Adds a Widget. Does nothing if the children list already contains the child;
     * throws a RuntimeException if the child has no name<br>
     * @param child
     */
    public void addChild(Widget child) {
        // A null child also ends up here, with "null" in the message.
        if (child == null || child.getName() == null || child.getName().trim().length() == 0 ) {
            throw new RuntimeException("Widget " + child + " must have a name");
        }

        // Membership follows equals, that is, the absolute name. The map is keyed by plain name,
        // so a different widget with the same name replaces the entry.
        if (!childMap.values().contains(child)) {
            childMap.put(child.getName(), child);
            // setParent also regenerates the absolute names of the child's whole subtree.
            child.setParent(this);

            // A child that already has a manager keeps it.
            if (child.getWidgetManager() == null) {
                child.setWidgetManager(getWidgetManager());
            }
        }
    }

    /** Removes a Widget from the List of child Widgets<br>
     * @param child
     */
    public void removeChild(Widget child) {
        // The child is found by absolute-name equality and removed by plain name. Clearing the
        // parent turns its absolute name back into its own name.
        if (childMap.values().contains(child)) {
            childMap.remove(child.getName());
            child.setParent(null);
        }
    }

    /**
     * Removes all children from this Widget
     */
    public void removeChildren() {
        if(getChildren() != null) {
            Collection tmpList = new ArrayList();
            Iterator iterator=getChildren().iterator();
            while (iterator.hasNext()) {
                tmpList.add(iterator.next());
            }
            Iterator tmpIterator = tmpList.iterator();
            while (tmpIterator.hasNext()) {
                // Goes through removeChild so that each child's parent is cleared, not only the
                // map emptied.
                removeChild((Widget) tmpIterator.next());
            }
        }
    }

    /** Returns the parent of this widget<br>
     * @return Widget
     */
    public Widget getParent() {
        return parent;
    }

    /** Set the parent of this widget<br>
     * @param parent
     */
    public void setParent(Widget parent) {
        this.parent = parent;
        // Recomputed before the loop so the children build their names from this new value.
        absoluteName = generateAbsoluteName();
        // go through the children and update their parents
        Collection children=getChildren();
        Iterator iterator=children.iterator();
        while (iterator.hasNext()) {
            Widget child=(Widget)iterator.next();
            // Recursion resets the cached name of each descendant. "form" placed under "page"
            // becomes "page.form", and its child "name" becomes "page.form.name".
            child.setParent(this);
        }
    }

    /**
     * Gets the absolute name for this Widgets, that is its name together
     * with all its ancestor's names separated with "."
     * @return
     */
    public String getAbsoluteName() {
        if (absoluteName == null) {
            absoluteName = generateAbsoluteName();
        }
        return absoluteName;
    }

    /**
     * Generates the absolute name, with all ancestor widget names separated with "."
     * @return
     */
    protected String generateAbsoluteName() {
        // A widget with no parent contributes just its name, so its absolute name equals its name.
        return getParent() != null ? getParent().getAbsoluteName() + SEPARATOR_WIDGET + getName() : getName();
    }

    /** Returns the name of this widget<br>
     * @return String
     */
    public String getName() {
        return name;
    }

    /** Set the name of this widget<br>
     * @param name
     */
    public void setName(String name) {
        // Does not touch the cached absolute name; that name is rebuilt on the next setParent.
        this.name = name;
    }

    /**
     * Returns the widget manager for this Widget, or null if none is set.
     * @return
     */
    public WidgetManager getWidgetManager() {
        return widgetManager;
    }

    public void setWidgetManager(WidgetManager widgetManager) {
        this.widgetManager = widgetManager;
    }

    /** Returns the template that will be used for this Widget. If not set, the
     * default template will be used.<br>
     * @return String
     */
    public String getTemplate() {
        // Only null means unset; an empty string is returned as is.
        return template != null ? template : getDefaultTemplate();
    }

    /** Set the template for this Widget.<br>
     * @param template
     */
    public void setTemplate(String template) {
        this.template = template;
    }

    /** Gets whether the widget is hidden.
     * @return True if the widget should not be shown.
     */
    public boolean isHidden() {
        return hidden;
    }

    /** Set whether the widget should be hidden.
     * @param hidden True if the widget should be hidden.
     */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Gets the message to be displayed in the Widget.
     * @return
     */
    public String getMessage() {
        return message;
    }

    /**
     * Set the message to be displayed in the Widget.
     * @param message
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Checks for equality.
     * @param obj
     * @return True if equal
     */
    public boolean equals(Object obj) {
        // Two widgets are equal whenever their absolute names match, whatever their class.
        // Reparenting changes the name and so the hash, so a widget already in a hash-based
        // collection has to be re-added there.
        return obj != null &&
                obj instanceof Widget &&
                getAbsoluteName().equals(((Widget)obj).getAbsoluteName());
    }

    /**
     * Get the hashcode.
     * @return
     */
    public int hashCode() {
        return getAbsoluteName().hashCode();
    }

    /**
     * Get a String representation of this Widget.
     * @return
     */
    public String toString() {
        return getClass().getName() + ":" + getAbsoluteName();
    }

    public int getColspan() {
        return colspan;
    }

    public void setColspan(int colspan) {
        this.colspan = colspan;
    }

    public int getRowspan() {
        return rowspan;
    }

    public void setRowspan(int rowspan) {
        this.rowspan = rowspan;
    }

    public String getAlign() {
        return align;
    }

    public void setAlign(String align) {
        this.align = align;
    }

    public String getValign() {
        return valign;
    }

    public void setValign(String valign) {
        this.valign = valign;
    }

    public void setAttribute(String key, Object value) {
        attributeMap.put(key, value);
    }

    public void setAttributeMap(Map attributeMap) {
        // Merges into the existing map; keys not in the argument stay.
        this.attributeMap.putAll(attributeMap);
    }

    public Object getAttribute(String key) {
        return attributeMap.get(key);
    }

    public Map getAttributeMap() {
        return attributeMap;
    }

    public void removeAttribute(String key) {
        attributeMap.remove(key);
    }
    
     /** Adds a Forward forward<br>
     * @param forward
     */
    public void addForward(Forward forward) {
        // Keyed by forward name, so a forward with the same name replaces the earlier one.
        forwardMap.put(forward.getName(), forward);
    }

    /** Removes forward<br>
     * @param forward
     */
    public void removeForward(Forward forward) {
        forwardMap.remove(forward.getName());
    }

    /** Returns a Map of Forwards<br>
     * @return Map
     */
    public Map getForwardMap() {
        return forwardMap;
    }

    /** Returns the forward with the specified name<br>
     * @param name
     * @return Forward
     */
    public Forward getForward(String name) {
        return (Forward)forwardMap.get(name);
    }
    
}
