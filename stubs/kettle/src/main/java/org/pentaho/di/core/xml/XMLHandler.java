// Stand-in for the ETL host's XML helper, on the JDK DOM (host API, not served by any registry).
package org.pentaho.di.core.xml;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.exception.KettleXMLException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** Stand-in for the ETL host's XML helper, on the JDK DOM (host API, not served by any registry). */
public class XMLHandler {

  public static String getXMLHeader() {
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + Const.CR;
  }

  public static String escape(String s) {
    StringBuilder sb = new StringBuilder();
    for (char c : s.toCharArray()) {
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  public static String addTagValue(String tag, String val, boolean cr) {
    StringBuilder sb = new StringBuilder();
    if (val != null && val.length() > 0) {
      sb.append('<').append(tag).append('>').append(escape(val)).append("</").append(tag).append('>');
    } else {
      sb.append('<').append(tag).append("/>");
    }
    if (cr) {
      sb.append(Const.CR);
    }
    return sb.toString();
  }

  public static String addTagValue(String tag, String val) {
    return addTagValue(tag, val, true);
  }

  public static String addTagValue(String tag, int val) {
    return addTagValue(tag, Integer.toString(val));
  }

  public static String addTagValue(String tag, int val, boolean cr) {
    return addTagValue(tag, Integer.toString(val), cr);
  }

  public static String addTagValue(String tag, long val) {
    return addTagValue(tag, Long.toString(val));
  }

  public static String addTagValue(String tag, boolean val) {
    return addTagValue(tag, val ? "Y" : "N");
  }

  public static String addTagValue(String tag, boolean val, boolean cr) {
    return addTagValue(tag, val ? "Y" : "N", cr);
  }

  /** Text of the first child element named tag, or null when absent or empty. */
  public static String getTagValue(Node n, String tag) {
    Node sub = getSubNode(n, tag);
    return getNodeValue(sub);
  }

  /** Text of the node, or null for a null node or an empty one. */
  public static String getNodeValue(Node n) {
    if (n == null) {
      return null;
    }
    // getTextContent joins the text of all descendants. For <a><b>x</b></a> this stub gives "x",
    // while the host's getNodeValue returns the first non-null value among the direct children and
    // so gives null there.
    String text = n.getTextContent();
    return text == null || text.isEmpty() ? null : text;
  }

  public static Node getSubNode(Node n, String tag) {
    if (n == null) {
      return null;
    }
    NodeList children = n.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node c = children.item(i);
      if (c.getNodeType() == Node.ELEMENT_NODE && c.getNodeName().equalsIgnoreCase(tag)) {
        return c;
      }
    }
    return null;
  }

  public static List<Node> getNodes(Node n, String tag) {
    List<Node> list = new ArrayList<Node>();
    if (n == null) {
      return list;
    }
    NodeList children = n.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node c = children.item(i);
      if (c.getNodeType() == Node.ELEMENT_NODE && c.getNodeName().equalsIgnoreCase(tag)) {
        list.add(c);
      }
    }
    return list;
  }

  public static int countNodes(Node n, String tag) {
    return getNodes(n, tag).size();
  }

  public static Node getSubNodeByNr(Node n, String tag, int nr) {
    List<Node> list = getNodes(n, tag);
    return nr >= 0 && nr < list.size() ? list.get(nr) : null;
  }

  private static DocumentBuilder builder() throws Exception {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    dbf.setExpandEntityReferences(false);
    return dbf.newDocumentBuilder();
  }

  public static Document loadXMLString(String string) throws KettleXMLException {
    try {
      return builder().parse(new InputSource(new StringReader(string)));
    } catch (Exception e) {
      throw new KettleXMLException("Error reading XML from string", e);
    }
  }

  public static Node loadXMLString(String string, String tag) throws KettleXMLException {
    return getSubNode(loadXMLString(string), tag);
  }

  public static Document loadXMLFile(InputStream in) throws KettleXMLException {
    try {
      return builder().parse(in);
    } catch (Exception e) {
      throw new KettleXMLException("Error reading XML", e);
    }
  }
}
