/*
 * A JSP tag that sets one bean property on a widget held by the request's WidgetManager. doEndTag
 * resolves the widget from the evaluated name attribute, evaluates the value only when it is a
 * "${" string, and hands both to commons-beanutils. Each failure is logged and the page still
 * renders.
 */
package kacang.runtime.taglib;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

import kacang.runtime.HttpController;
import kacang.ui.Widget;
import kacang.ui.WidgetManager;
import kacang.util.Log;

import org.apache.commons.beanutils.PropertyUtils;

public class SetTag extends TagSupport {
    private Log log = Log.getLog(getClass());
    private String name;
    private String property;
    /**
     * Either a literal or a "${...}" expression string.
     */
    private Object value;

    public String getName() {
        return name;
    }

    public void setName( String n ) {
        this.name = n;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty( String n ) {
        this.property = n;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public int doStartTag() throws JspException {
        // Any body is ignored; all the work happens in doEndTag.
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException {
        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        String widgetName = HttpController.parseWidgetName(request);

        // leave the property alone when the request targets this widget
        if(widgetName == null || !widgetName.equals(getName())) {
            WidgetManager wm = WidgetManager.getWidgetManager(request);
            String wname = null;
            try {
                // The name may itself be an expression; a null result ends the tag here instead of
                // looking up a null widget.
                Object wn = evaluate("name", getName(), Object.class, this, pageContext);
                if (wn == null) {
                    log.error("Widget name " + getName() + " not found, property " + getProperty() + " not set");
                    return EVAL_PAGE;
                } else {
                    wname = wn.toString();
                }
            } catch (Exception e) {
                log.error("Widget name " + getName() + " could not be evaluated, property " + getProperty() + " not set: " + e.toString());
                return EVAL_PAGE;
            }

            Widget widget = wm.getWidget(wname);
            if (widget != null) {
                try {
                    Object parsedValue = getValue();
                    // A value such as "${form.title}" is resolved against the page, while a plain
                    // string such as "Home" is set as written.
                    if(parsedValue!=null && parsedValue instanceof String && ((String)parsedValue).startsWith("${")) {
                        parsedValue = evaluate("value", (String) parsedValue, Object.class, this, pageContext);
                    }
                    // PropertyUtils throws when the property is missing or the value's type does
                    // not fit, and the catch below logs it.
                    PropertyUtils.setProperty(widget, getProperty(), parsedValue);
                } catch (Exception e) {
                    log.error("Widget property " + getProperty() + " error: " + e.toString());
                }
            } else {
                log.error("Widget " + getName() + " not found, property " + getProperty() + " not set");
            }
        }
        return EVAL_PAGE;
    }

    /**
     * Forwards unchanged to TagUtil.evaluate.
     */
    public static Object evaluate(String tagAttribute, String tagValue, Class expectedClass, Tag tag, PageContext pageContext) throws JspException {
        return TagUtil.evaluate(tagAttribute, tagValue, expectedClass, tag, pageContext);
    }
}
