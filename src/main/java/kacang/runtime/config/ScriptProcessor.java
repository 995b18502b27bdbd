package kacang.runtime.config;

import java.lang.reflect.Method;

import kacang.stdui.event.ScriptActionEventListener;
import kacang.ui.Widget;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Processes the script element (ie. listener_script).
 */
public class ScriptProcessor extends NodeProcessor {

  /**
   * Name of the tag in the xml
   */
  public static final String SCRIPT_LISTENER = "listener_script";

  public ScriptProcessor() {
    super(SCRIPT_LISTENER);
  }

  /**
   * Gets all the string inside the element and builds the entire script
   * and creates a <code>ScriptActionEventListener</code> and add this to the parent using
   * the first <code>addEventListener(EventListener)</code> method found.
   */
  protected Object process(Node node, Widget parent, WidgetParser parser) {
    // Returns TRUE once the node is handled and null if any step throws. TRUE is also returned
    // when the parent has no matching addEventListener, so the listener is then never attached.
    log.debug("-------------SCRIPT_LISTENER-------------");
    Boolean result = Boolean.TRUE;
    try{
      StringBuffer script = new StringBuffer();
      NodeList nodeList = node.getChildNodes();
      // Text and CDATA children are concatenated in document order. Other child types are skipped.
      for (int i = 0; i < nodeList.getLength(); i++) {
        Node childNode = nodeList.item(i);
        short childNodeType = childNode.getNodeType();
        if (childNodeType == Node.TEXT_NODE) {
          script.append(childNode.getNodeValue());
        } else if (childNodeType == Node.CDATA_SECTION_NODE) {
          script.append(childNode.getNodeValue());
        }
      }

      ScriptActionEventListener scriptListener = new ScriptActionEventListener();
      scriptListener.setScript(script.toString());
      scriptListener.setWidgetManager(parser.getWidgetManager());

      Method[] methods = parent.getClass().getMethods();
      for (int i=0; i < methods.length; i++) {
        Method method = methods[i];
        String methodName = method.getName();
        if (methodName.equals("addEventListener")) {
          Class[] types = method.getParameterTypes();
          if (types == null || types.length != 1) {
            continue;
          }
          // The parameter type is compared by name, so only an overload taking exactly
          // EventListener matches.
          if (types[0].getName().equals(kacang.ui.EventListener.class.getName())) {
            // The first matching method wins and processing stops there.
            method.invoke(parent, new Object[]{scriptListener});
            log.debug("listener: "+scriptListener);
            return result;
          }
        }
      }
    } catch (Exception ex) {
      log.warn(ex.toString());
      result = null;
    }
    return result;
  }

}
