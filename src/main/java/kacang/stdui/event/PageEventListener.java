package kacang.stdui.event;

import kacang.ui.Event;

/**
 * Receives the start and the end of each request of a page.
 */
public interface PageEventListener {

    public void onStart(Event evt);

    public void onFinish(Event evt);
}
