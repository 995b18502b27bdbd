package kacang.ui;

import java.io.Serializable;

/**
 * Where the controller goes after an event: a name, mapped through the widget's
 * forwards, or a url to dispatch to or to redirect to.
 */
public class Forward implements Serializable {
    private String name;
    private String url;
    private boolean redirect;
    private String widgetName;

    public Forward() {
    }

    public Forward(String name) {
        this.name = name;
    }

    public Forward(String name, String url, boolean redirect) {
        this.name = name;
        this.url = url;
        this.redirect = redirect;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isRedirect() {
        return redirect;
    }

    public void setRedirect(boolean redirect) {
        this.redirect = redirect;
    }

    public String getWidgetName() {
        return widgetName;
    }

    public void setWidgetName(String widgetName) {
        this.widgetName = widgetName;
    }
}
