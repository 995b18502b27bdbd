/*
 * Declares one callback for each table event, namely filter, sort, page, selection and action, and
 * each returns a Forward.
 */
package kacang.stdui.event;

import kacang.ui.Event;
import kacang.ui.Forward;

/**
 * Receives the events of a table.
 */
public interface TableEventListener {

    public Forward onFilter(Event evt);

    public Forward onSort(Event evt);

    public Forward onPage(Event evt);

    public Forward onSelection(Event evt);

    public Forward onAction(Event evt);
}
