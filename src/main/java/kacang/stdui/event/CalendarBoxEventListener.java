package kacang.stdui.event;

import kacang.ui.Event;
import kacang.ui.Forward;

/**
 * Receives the events of a calendar box.
 */
public interface CalendarBoxEventListener {

    public Forward onDateSelect(Event evt);

    public Forward onScrollNext(Event evt);

    public Forward onScrollPrevious(Event evt);
}
