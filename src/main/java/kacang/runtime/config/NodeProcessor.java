package kacang.runtime.config;

import kacang.ui.Widget;
import kacang.util.Log;

import org.apache.commons.beanutils.BeanUtils;
import org.w3c.dom.Node;

/**
 * Processes one kind of element of the widget XML. A processor whose element name
 * is null takes any element.
 */
public abstract class NodeProcessor {
    protected Log log = Log.getLog(getClass());
    private String elementName;

    public NodeProcessor(String elementName) {
        this.elementName = elementName;
    }

    public String getElementName() {
        return elementName;
    }

    /**
     * Processes the node if it is this processor's element, else returns null.
     */
    public Object parse(Node node, Widget parent, WidgetParser parser) {
        if (elementName == null || elementName.equals(node.getNodeName())) {
            return process(node, parent, parser);
        }
        return null;
    }

    protected abstract Object process(Node node, Widget parent, WidgetParser parser);

    protected void setProperty(Object bean, String attribute, String value) throws Exception {
        BeanUtils.setProperty(bean, attribute, value);
    }
}
