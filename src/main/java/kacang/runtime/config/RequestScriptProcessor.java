/*
 * Turns a request_script element into a ScriptRequestEventListener and attaches it to the parent
 * widget. The script is the element's text and CDATA content, and the listener is bound to the
 * parser's widget manager. The parent's public methods are scanned by reflection, and the first
 * one-argument addRequestListener taking RequestEventListener is invoked. The method returns TRUE
 * when the listener is attached and also when no such method exists; any exception is logged and
 * returns null.
 */
package kacang.runtime.config;

import java.lang.reflect.Method;

import kacang.stdui.event.ScriptRequestEventListener;
import kacang.ui.Widget;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Processor to process the request_script element
 */
public class RequestScriptProcessor extends NodeProcessor {

  /**
   * The element name
   */
  public static final String REQUEST_SCRIPT = "request_script";

  public RequestScriptProcessor() {
    super(REQUEST_SCRIPT);
  }

  /**
   * Simply append the script and add to parent
   */
  protected Object process(Node node, Widget parent, WidgetParser parser) {
    log.debug("-------------REQUEST_SCRIPT-------------");
    Boolean result = Boolean.TRUE;
    try{
      StringBuffer script = new StringBuffer();
      NodeList nodeList = node.getChildNodes();
      // Text and CDATA children are joined in document order, and any other node type is skipped;
      // for example, text "a" then CDATA "b" gives "ab".
      for (int i = 0; i < nodeList.getLength(); i++) {
        Node childNode = nodeList.item(i);
        short childNodeType = childNode.getNodeType();
        if (childNodeType == Node.TEXT_NODE) {
          script.append(childNode.getNodeValue());
        } else if (childNodeType == Node.CDATA_SECTION_NODE) {
          script.append(childNode.getNodeValue());
        }
      }

      ScriptRequestEventListener scriptListener = new ScriptRequestEventListener();
      scriptListener.setScript(script.toString());
      scriptListener.setWidgetManager(parser.getWidgetManager());

      // getMethods also returns inherited public methods, so an addRequestListener declared on a
      // superclass can match.
      Method[] methods = parent.getClass().getMethods();
      for (int i=0; i < methods.length; i++) {
        Method method = methods[i];
        String methodName = method.getName();
        if (methodName.equals("addRequestListener")) {
          Class[] types = method.getParameterTypes();
          if (types == null || types.length != 1) {
            continue;
          }
          // The parameter type is matched by class name. Only a one-argument overload taking
          // RequestEventListener qualifies.
          if (types[0].getName().equals(kacang.ui.RequestEventListener.class.getName())) {
            method.invoke(parent, new Object[]{scriptListener});
            log.debug("request script: "+scriptListener);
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
