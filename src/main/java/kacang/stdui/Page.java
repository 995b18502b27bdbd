package kacang.stdui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kacang.stdui.event.PageEventListener;
import kacang.ui.Event;
import kacang.ui.Widget;

/**
 * A page widget that forwards its start and finish events to registered listeners.
 */
public class Page  extends Widget implements PageEventListener {

    private String url;
    private String config;
    private List pageEventListenerList = new ArrayList();;

    /**
     * Creates this widget with no name and no parent.
     */
    public Page() {
    }

    /**
     * Creates this widget with the specified name, with no parent.
     * @param name This widget's name - should be unique within its parent's scope.
     */
    public Page(String name) {
        super(name);
    }

    /**
     * Page is itself a PageEventListener, so it can be registered on another page and pass that
     * page's start and finish events on to its own listeners.
     */
    public void onStart(Event evt) {
        firePageStartEvent(evt);
    }

    public void onFinish(Event evt) {
        firePageFinishEvent(evt);
    }

    /**
     * Adds a page event listener
     * @param ael The PageEventListener
     */
    public void addPageEventListener(PageEventListener ael) {
        // Listeners are called in the order they were added. A listener added twice is called
        // twice, and a single remove drops only one of its entries.
        pageEventListenerList.add(ael);
    }

    /**
     * Removes a page event listener
     * @param ael The PageEventListener
     */
    public void removePageEventListener(PageEventListener ael) {
        pageEventListenerList.remove(ael);
    }

    private void firePageStartEvent(Event event) {
        // This loops over a copy of the list, so a listener can add or remove listeners during the
        // callback without a ConcurrentModificationException. Such changes apply from the next
        // event.
        Iterator i = new ArrayList(pageEventListenerList).iterator();
        while (i.hasNext()) {
            PageEventListener ael = (PageEventListener) i.next();
            ael.onStart(event);
        }
    }

    private void firePageFinishEvent(Event event) {
        Iterator i = new ArrayList(pageEventListenerList).iterator();
        while (i.hasNext()) {
            PageEventListener ael = (PageEventListener) i.next();
            ael.onFinish(event);
        }
    }

    /**
     * Gets the URL
     * @return URL
     */
    public String getUrl() {
        return url;
    }

    /**
     * Sets URL
     * @param url New URL
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Gets the default template to display this widget.
     * @return The relative path to the default template.
     */
    public String getDefaultTemplate() {
        return "page";
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }
}
