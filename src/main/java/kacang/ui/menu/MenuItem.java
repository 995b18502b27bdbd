package kacang.ui.menu;

import java.io.Serializable;

/**
 * One entry of a menu: a label and the url it links to.
 */
public class MenuItem implements Serializable {
    private String label;
    private String url;

    public MenuItem(String label, String url) {
        this.label = label;
        this.url = url;
    }

    public String getLabel() {
        return label;
    }

    public String getUrl() {
        return url;
    }
}
