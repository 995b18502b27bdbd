package kacang.runtime.config;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import kacang.ui.Widget;
import kacang.ui.WidgetManager;
import kacang.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Parses and creates the widgets.
 * <p/>
 * Process:
 * <li>Each node will be inspected to determine which type of processing is required.
 * <li>There are some reserved widget nodes such as listener_script, validator_script etc. These are represented by the <code>NodeProcessor</code> objects.
 * <li>If the node is not one of the standard widgets then the <code>WidgetProcessor</code> will process the node.
 *     The WidgetProcessor will instantiate the class of that node by looking at the resource bundle.
 *     It will then parse all the attributes and child nodes.
 */
public class WidgetParser implements ErrorHandler {
  /**
   * The name of the '<code>config</code>' element in the <code>config.xml</code>.
   */
  public static final String DOCUMENT_ROOT_ELEMENT = "config";

  /**
   * The name of the resource bundle to map aliases.
   * When the node name in the <code>config.xml</code> cannot be resolved to a class name, then this bundle will be used.
   * For example
   * <pre>
   * &lt;button name="b1" text="Clear" onclick="b1_onclick"/&gt;
   * </pre>
   * The button can be resolved by looking at the widget.properties file. To use a widget
   * that is not mapped in the bundle, you must explicitly specify the class name.
   * <pre>
   * &lt;com.mycompany.MyApp.widgets.Button name="b1" text="Clear" onclick="b1_onclick"/&gt;
   * </pre>
   *
   * A sample widget.properties file will be something like this:
   * <pre>
   * button=kacang.stdui.Button
   * html=kacang.stdui.Html
   * list=x.y.z.MyList
   * ...
   * </pre>
   *
   */
  public static final String RESOURCE_BUNDLE_ALIAS_MAPPING = "widget";

  /**
   * Specifies if the config.xml must be validated.
   * @see WidgetParser#isValidating()
   */
  public static final String INIT_PARAMETER_VALIDATE = "validating";

  private boolean validating;

  /**
   * A reference to the NodeProcessors
   */
  private static final NodeProcessor[] processors =
          new NodeProcessor[] {
            new ForwardProcessor(),
            new ValidatorProcessor(),
            new ListenerProcessor(),
            new ScriptProcessor(),
            new RequestScriptProcessor(),
            new WidgetProcessor()
          };


  /** Logger */
  private static Log log = Log.getLog(WidgetParser.class);

  /**
   * Always returns the shared manager. The setter below ignores its argument.
   */
  public WidgetManager getWidgetManager() {
    return WidgetManager.getWidgetManager();
  }

  /**
   * Default implementation does nothing.
   */
  public void setWidgetManager(WidgetManager widgetManager) {
  }

  /**
   * Whether the config.xml should be validated
   */
  public boolean isValidating() {
    return validating;
  }

  public void setValidating(boolean validating) {
    this.validating = validating;
  }

  /**
   * Top-level method to parse the document
   *
   * @param doc The document to parse
   * @return an array of Widget objects
   */
  public Widget[] parseConfig(Document doc) {
    Collection widgetList = new ArrayList();
    try {
      Element element = doc.getDocumentElement();
      // A config root contributes each of its children as a top-level widget. Any other root is
      // parsed as a single widget.
      if (DOCUMENT_ROOT_ELEMENT.equals(element.getNodeName())) {
        NodeList nodeList = element.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
          Node child = nodeList.item(i);
          Widget widget = parseNode(null, child);
          // Non-element nodes, reserved nodes and permission-denied widgets all come back null and
          // are skipped.
          if (widget != null) {
            widgetList.add(widget);
          }
        }
      } else {
        Widget widget = parseNode(null, element);
        if (widget != null) {
          widgetList.add(widget);
        }
      }
    } catch (Exception ex) {
      log.error(ex.toString(), ex);
      // Any failure aborts the whole parse. Only the message is kept, not the cause.
      throw new RuntimeException(ex.toString());
    }
    // An empty config yields an empty array, not null.
    return (Widget[]) widgetList.toArray(new Widget[0]);

  }

  /**
   * Parses the document to create Widget objects.
   */
  public Widget[] parseConfig(InputStream configIn) {
    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setIgnoringComments(true);
      // Per the JAXP contract, ignorable whitespace is only dropped when validating against a
      // grammar. Otherwise whitespace text nodes remain, and parseNode returns null for them.
      dbf.setIgnoringElementContentWhitespace(true);
      dbf.setNamespaceAware(true);
      dbf.setValidating(this.isValidating());

      DocumentBuilder db = dbf.newDocumentBuilder();
      // Errors and fatal errors are rethrown, so with validation on, an invalid document aborts
      // parsing. Warnings are ignored.
      db.setErrorHandler(this);
      Document document = db.parse(configIn);
      return parseConfig(document);

    } catch (SAXException e) {
      // SAX failures are rethrown with their message only and are not logged.
      throw new RuntimeException(e.getMessage());
    } catch (Exception ex) {
      log.error(ex.toString(), ex);
      throw new RuntimeException(ex.toString());
    }
  }

  /**
   * During the parsing of different nodes of the document, if a new node is required for processing this method is called
   * @throws ClassNotFoundException
   */
  protected Widget parseNode(Widget parent, Node node) throws ClassNotFoundException,
          InstantiationException, IllegalAccessException {
    // Text, whitespace and comment nodes produce no widget.
    if (Node.ELEMENT_NODE != node.getNodeType()) {
      return null;
    }
    Widget widget = null;
    String widgetType = node.getNodeName();
    log.debug("--- Start Processing " + widgetType + "---");
    log.debug("widgetType: " + widgetType);
    // The resolved name is used only for logging here. WidgetProcessor resolves it again.
    String className = getClassNameForAlias(widgetType);
    log.debug("className: " + className);
    Object o = null;
    // parse is used for the reserved processors and the last entry is excluded. A non-null result
    // means the node was consumed, and widget stays null.
    for (int i = 0; i < processors.length - 1; i++) {
      o = processors[i].parse(node, parent, this);
      if (o != null) {
        break;
      }
    }
    if (o == null) {
      // The fallback's process is called directly. init runs only on a widget actually returned,
      // which is after its children are parsed.
      widget = (Widget) processors[processors.length - 1].process(node, parent, this);
      if (widget != null) {
        widget.init();
      }
    }
    log.debug("--- End Processing " + widgetType + "---");
    return widget;
  }

  /**
   * Returns the class name mapped to the widget alias in the resource bundle.
   *
   * If the widget alias is not found in resource bundle, then the original alias will be
   * returned and used as the class name.
   *
   * For example the config.xml contains:
   * <pre>
   * &lt;com.mycompany.MyApp.widgets.Button name="b1" text="Clear" onclick="b1_onclick"/&gt;
   * </pre>
   * The class name can be resolved
   */
  public static String getClassNameForAlias(String alias) {
    String className = alias;
    try {
      // The bundle is looked up on every call. A missing bundle or missing key both leave the
      // alias as the class name.
      ResourceBundle aliasBundle = ResourceBundle.getBundle(RESOURCE_BUNDLE_ALIAS_MAPPING);
      className = aliasBundle.getString(alias);
    } catch (MissingResourceException e) {
    }
    return className;
  }

  /**
   * Rethrows the error reported by the parser
   */
  public void error(SAXParseException exception) throws SAXException {
    // Rethrowing makes every parser error fatal to parseConfig.
    throw exception;
  }

  /**
   * Rethrows the fatal error reported by the parser
   */
  public void fatalError(SAXParseException exception) throws SAXException {
    throw exception;
  }

  /**
   * Ignores the warnings of the parser
   */
  public void warning(SAXParseException exception) throws SAXException {
  }

}
