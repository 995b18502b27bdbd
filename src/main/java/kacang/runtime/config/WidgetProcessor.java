package kacang.runtime.config;

import java.util.HashMap;
import java.util.Map;

import kacang.Application;
import kacang.services.security.SecurityService;
import kacang.ui.Widget;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Processor to process the widgets
 */
public class WidgetProcessor extends NodeProcessor {

  private SecurityService securityService;

  public WidgetProcessor() {
    // A null name marks this as the catch-all processor rather than one tied to an element name.
    super(null);

    Application app = Application.getInstance();
    // Resolved at construction. Because WidgetParser holds its processors in a static array, this
    // runs when WidgetParser is initialised, and Application must be available by then.
    securityService = (SecurityService)app.getService(SecurityService.class);
  }

  /**
   * By default, simply call <code>process</code>
   */
  public Object parse(Node node, Widget parent, WidgetParser parser) {
    return process(node, parent, parser);
  }

  /**
   * Processes any Widget objects.
   * <p/>
   * This processor will instantiate the object using reflection, and set all possible properties
   * of the widget. If the user has the widget's permission, this widget is added to the parent.
   * Next it process all the child nodes and added them as children. Note that it uses the same WidgetParser to
   * parse all the nodes.
   *
   * @return the widget instance
   */
  protected Object process(Node node, Widget parent, WidgetParser parser) {
    String className = WidgetParser.getClassNameForAlias(node.getNodeName());
    Widget widget = null;
    try {
      // An unknown class throws a checked exception. It is caught below and logged, and null is
      // returned.
      widget = (Widget) Class.forName(className).newInstance();
      // get attributes and set properties
      NamedNodeMap nodeMap = node.getAttributes();
      Map attributeMap = new HashMap();
      for (int j = 0; j < nodeMap.getLength(); j++) {
        Node nameNode = nodeMap.item(j);
        String attribute = nameNode.getNodeName();
        String value = nameNode.getNodeValue();
        attributeMap.put(attribute, value);
        log.debug("attribute: " + attribute + "=" + value + ";");
        try {
          setProperty(widget, attribute, value);
        } catch (RuntimeException ex) {
          throw ex;
        } catch (Exception ex) {
          log.warn(ex.toString());
        }
      }
      // A missing or blank name is fatal. The RuntimeException propagates out of parseConfig.
      if (widget.getName() == null || "".equals(widget.getName().trim())) {
        log.error("Widget " + className + " does not have a specified name");
        throw new RuntimeException("Widget " + className  + " does not have a specified name");
      }
      String permission = widget.getPermission();
      if (permission != null) {
        try{
          // Denial, or a SecurityException, returns null. The widget and its whole subtree are
          // then dropped and never attached.
          if(!securityService.hasPermission(parser.getWidgetManager().getUser().getId(), permission, null, null)){
            return null;
          }
        }catch(kacang.services.security.SecurityException ex){
          log.warn(ex.toString());
          return null;
        }
      }
      // The widget is attached to its parent before its children are parsed.
      if (parent != null) {
        parent.addChild(widget);
      }
      // get child tags and process them
      NodeList nodeList = node.getChildNodes();
      for (int i = 0; i < nodeList.getLength(); i++) {
        Node childNode = nodeList.item(i);
        // The same parser recurses, so children attach themselves to this widget.
        parser.parseNode(widget, childNode);
      }
      // The widget manager is set only after all children are built.
      widget.setWidgetManager(parser.getWidgetManager());
    } catch (RuntimeException ex) {
      throw ex;
    } catch (Exception ex) {
      // Checked failures are logged, and the widget is returned as far as it was built.
      log.warn(ex.toString());
    }
    return widget;
  }

}
