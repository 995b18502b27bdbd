/*
 * Handles listener_ elements for a widget: it instantiates the class named by the class attribute,
 * copies every other attribute onto it with the inherited setProperty, and registers it through a
 * public add...Listener method on the parent whose single parameter type matches the listener type
 * derived from the element name. process returns Boolean.TRUE unless an exception escapes, and
 * null then.
 */
package kacang.runtime.config;

import java.lang.reflect.Method;

import kacang.ui.Widget;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * <p>Used for parsing a &lt;listener_<i>type</i>&gt; element<br>
 * ex.<br>
 * &lt;listener_<i>type</i> class="com.foo.bar.MyListener"
 *    property="value"
 *    property="value2"/&gt;
 * </p>
 */
public class ListenerProcessor extends NodeProcessor
{
    public static final String LISTENER_PREFIX = "listener_";
    public static final String LISTENER_CLASS_ATTRIBUTE = "class";

    public ListenerProcessor()
    {
        super(null);
    }

    public Object parse(Node node, Widget parent, WidgetParser parser)
    {

        String localNodeName = node.getNodeName();
        Object result = null;
        // listener_script is excluded and gets null here, as does any element without the prefix.
        if (localNodeName.startsWith(LISTENER_PREFIX) &&
            !localNodeName.equals("listener_script"))
        {

            result = process(node, parent, parser);
        }

        return result;
    }

    protected Object process(Node node, Widget parent, WidgetParser parser)
    {
        log.debug("--------------LISTENER_PREFIX-----------");

         Boolean result = Boolean.TRUE;
         // The element name is resolved through WidgetParser.getClassNameForAlias and any
         // listener_ prefix is removed, so "listener_a.b.C" becomes "a.b.C", which must equal the
         // fully qualified name of the listener parameter type.
         String className = WidgetParser.getClassNameForAlias(node.getNodeName());
         String listenerClass = null;
         try
          {

              if (className.startsWith(LISTENER_PREFIX))
               {

                       className = className.substring(LISTENER_PREFIX.length());
               }
              NamedNodeMap nodeMap = node.getAttributes();
              for (int j=0;j<nodeMap.getLength();j++)
              {

                Node nameNode = nodeMap.item(j);
                String attribute = nameNode.getNodeName();
                String value = nameNode.getNodeValue();
                if (LISTENER_CLASS_ATTRIBUTE.equals(attribute))
                {

                  listenerClass = value;
                  // Only the first class attribute is used; without one nothing is created and
                  // TRUE is still returned.
                  break; // stop at the class attribute
                }
              }
              if (listenerClass != null)
              {

                // The class needs an accessible no-argument constructor; a failure here is caught
                // below and makes the result null.
                Object listener = Class.forName(listenerClass).newInstance();
                // now that we have a new listener instance, set the attributes onto the listener
                for (int j=0;j<nodeMap.getLength();j++)
                {

                 Node nameNode = nodeMap.item(j);
                 String attribute = nameNode.getNodeName();
                 String value = nameNode.getNodeValue();
                 // The class attribute itself is not passed to setProperty.
                 if (!LISTENER_CLASS_ATTRIBUTE.equals(attribute))
                  {
                    log.debug("attribute: " + attribute + "=" + value + ";");
                    try
                     {

                      setProperty(listener, attribute, value);
                     }
                    catch (Exception ex)
                    {

                       log.warn(ex.toString());
                    }
                  }
                }
                // getMethods lists public methods, inherited ones included, in no guaranteed
                // order; the first add...Listener taking exactly one parameter whose Class.getName
                // equals className is invoked. Nested types use '$' in getName, so className must
                // be written that way too.
                Method[] methods = parent.getClass().getMethods();
                for (int i=0;i<methods.length;i++)
                {

                   Method method = methods[i];
                   String methodName = method.getName();
                   if (methodName.startsWith("add") && methodName.endsWith("Listener"))
                   {

                       Class[] types = method.getParameterTypes();
                       if (types != null && types.length == 1 && types[0].getName().equals(className))
                       {

                           method.invoke(parent, new Object[]{listener});
                           log.debug("listener: " + listener);
                           // If no method matches, the listener is dropped without a message and
                           // the result is still TRUE.
                           break; // we've found and invoked the method
                       }
                   }
                }

              }
          }
          catch(Exception ex)
          {

                log.warn(ex.toString());
                result = null;
          }
        return result;
    }

}
