package kacang.runtime.ui;

/**
 * Something the RenderManager renders through its JSP template.
 */
public interface Displayable {

    public String getTemplate();

    public String getDefaultTemplate();

    public boolean isHidden();
}
