/*
 * Builds a ValidatorScript from a validator_script element and adds it as a child of the parent
 * widget. The script is the element's text, and it is bound to the parser's widget manager. Each
 * attribute is then copied onto the validator through setProperty. The method always returns TRUE.
 */
package kacang.runtime.config;

import kacang.stdui.validator.ValidatorScript;
import kacang.ui.Widget;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Processes the element of validator_script.
 */
public class ValidatorProcessor extends NodeProcessor {

  /**
   * The xml tag to be processed
   */
  public static final String SCRIPT_VALIDATOR = "validator_script";

  public ValidatorProcessor() {
    super(SCRIPT_VALIDATOR);
  }

  /**
   * Processes the widget for validator_script
   */
  protected Object process(Node node, Widget parent, WidgetParser parser) {
    log.debug("-------------SCRIPT_VALIDATOR-------------");
    StringBuffer script = new StringBuffer();
    NodeList nodeList = node.getChildNodes();
    for (int i = 0; i < nodeList.getLength(); i++) {
      Node childNode = nodeList.item(i);
      short childNodeType = childNode.getNodeType();
      // Only plain text children are collected, so the content of a CDATA section is dropped.
      if (childNodeType == Node.TEXT_NODE) {
        script.append(childNode.getNodeValue());
      }
    }
    ValidatorScript scriptValidator = new ValidatorScript();
    scriptValidator.setScript(script.toString());
    scriptValidator.setWidgetManager(parser.getWidgetManager());

    NamedNodeMap nodeMap = node.getAttributes();
    for (int j = 0; j < nodeMap.getLength(); j++) {
      Node nameNode = nodeMap.item(j);
      String attribute = nameNode.getNodeName();
      String value = nameNode.getNodeValue();
      log.debug("attribute: " + attribute + "=" + value + ";");
      // Each attribute has its own try, so a failing attribute is logged and the remaining
      // attributes are still set.
      try {
        setProperty(scriptValidator, attribute, value);
      } catch (Exception ex) {
        log.warn(ex.toString());
      }
    }
    // With a null parent the validator is built but attached nowhere.
    if (parent != null) {
      parent.addChild(scriptValidator);
    }
    return Boolean.TRUE;
  }
}
