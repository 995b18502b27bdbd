/*
 * Keeps the text and url of a link with no behaviour of its own; both are null until set, and the
 * default template is "link".
 */
package kacang.stdui;

import kacang.ui.Widget;

/**
 * A link to a url.
 */
public class Link extends Widget {
    private String text;
    /**
     * Stored as given, with no encoding and no checks.
     */
    private String url;

    public Link() {
        super();
    }

    public Link(String name) {
        super(name);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDefaultTemplate() {
        return "link";
    }
}
