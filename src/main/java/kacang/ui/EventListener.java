package kacang.ui;

/**
 * Receives the action events of a widget.
 */
public interface EventListener {

    public Forward actionPerformed(Event evt);
}
