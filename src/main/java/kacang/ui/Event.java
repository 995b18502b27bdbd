package kacang.ui;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kacang.Application;

/**
 * An event of a request: its type (the et parameter), the widget it is meant for
 * (the cn parameter) and the request and response it came with.
 */
public class Event {
    private Application application;
    private Widget widget;
    private String type;
    private HttpServletRequest request;
    private HttpServletResponse response;

    public Event(Application application, Widget widget, String type, HttpServletRequest request, HttpServletResponse response) {
        this.application = application;
        this.widget = widget;
        this.type = type;
        this.request = request;
        this.response = response;
    }

    public Application getApplication() {
        return application;
    }

    public Widget getWidget() {
        return widget;
    }

    public void setWidget(Widget widget) {
        this.widget = widget;
    }

    public String getType() {
        return type;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public WidgetManager getWidgetManager() {
        return WidgetManager.getWidgetManager(getRequest());
    }
}
