/*
 * Builds a Forward from a forward element by copying each attribute onto it through the inherited
 * setProperty and attaching it to the parent widget. An attribute that cannot be set is logged and
 * skipped; the result is Boolean.TRUE once the forward is added and null when anything else fails.
 */
package kacang.runtime.config;

import kacang.ui.Forward;
import kacang.ui.Widget;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ForwardProcessor extends NodeProcessor
{
    public static final String FORWARD = "forward";

    public ForwardProcessor()
    {
        super(FORWARD);
    }

    public Object process(Node node, Widget parent, WidgetParser parser)
    {
        log.debug("-------------FORWARD-------------");
        Boolean result = Boolean.TRUE;
        try 
        {
            Forward forward = new Forward();
            
            NamedNodeMap nodeMap = node.getAttributes();
            for (int j=0;j<nodeMap.getLength();j++)
            {
                Node nameNode = nodeMap.item(j);

                String attribute = nameNode.getNodeName();
                String value = nameNode.getNodeValue();
                try 
                {
                    setProperty(forward, attribute, value);
                }
                catch (Exception ex) 
                {
                    log.warn(ex.toString());
                }
            }
            // The forward is attached even if some of its attributes failed to apply.
            parent.addForward(forward);
        }
        catch(Exception ex) 
        {
            
            log.warn(ex.toString());
            result = null;
        }
        return result;
    }

}
