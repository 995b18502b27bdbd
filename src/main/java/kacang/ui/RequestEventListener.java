package kacang.ui;

/**
 * Receives the request events of a widget, once each request.
 */
public interface RequestEventListener {

    public void onRequest(Event evt);
}
