// Stand-in for the ETL host's row condition (as the filter rows step holds it): either a leaf that compares a
// field with another field or a constant, or a list of sub-conditions joined by AND/OR/XOR (optionally NOT);
// either may be negated. Read from and written to the .ktr {@code <condition>} element.
package org.pentaho.di.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleValueException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaBase;
import org.pentaho.di.core.row.value.ValueMetaFactory;
import org.pentaho.di.core.row.value.ValueMetaString;
import org.pentaho.di.core.xml.XMLHandler;
import org.w3c.dom.Node;

/**
 * Stand-in for the ETL host's row condition: a leaf comparing a field with another field or a
 * constant ({@code <leftvalue>}, {@code <function>}, {@code <rightvalue>} or {@code <value>}), or a
 * list of sub-conditions ({@code <conditions>}), each joined to the one before by its
 * {@code <operator>}; any condition may be {@code <negated>}.
 */
public class Condition implements Cloneable {
  public static final String XML_TAG = "condition";

  public static final String[] operators = new String[] { "-", "OR", "AND", "NOT", "OR NOT", "AND NOT", "XOR" };
  public static final int OPERATOR_NONE = 0;
  public static final int OPERATOR_OR = 1;
  public static final int OPERATOR_AND = 2;
  public static final int OPERATOR_NOT = 3;
  public static final int OPERATOR_OR_NOT = 4;
  public static final int OPERATOR_AND_NOT = 5;
  public static final int OPERATOR_XOR = 6;

  public static final String[] functions = new String[] { "=", "<>", "<", "<=", ">", ">=", "REGEXP", "IS NULL",
    "IS NOT NULL", "IN LIST", "CONTAINS", "STARTS WITH", "ENDS WITH", "LIKE", "TRUE" };
  public static final int FUNC_EQUAL = 0;
  public static final int FUNC_NOT_EQUAL = 1;
  public static final int FUNC_SMALLER = 2;
  public static final int FUNC_SMALLER_EQUAL = 3;
  public static final int FUNC_LARGER = 4;
  public static final int FUNC_LARGER_EQUAL = 5;
  public static final int FUNC_REGEXP = 6;
  public static final int FUNC_NULL = 7;
  public static final int FUNC_NOT_NULL = 8;
  public static final int FUNC_IN_LIST = 9;
  public static final int FUNC_CONTAINS = 10;
  public static final int FUNC_STARTS_WITH = 11;
  public static final int FUNC_ENDS_WITH = 12;
  public static final int FUNC_LIKE = 13;
  public static final int FUNC_TRUE = 14;

  private boolean negate;
  private int operator = OPERATOR_NONE;
  private String leftValuename;
  private int function = FUNC_EQUAL;
  private String rightValuename;
  private ValueMetaInterface rightExactMeta;
  private Object rightExactData;
  private List<Condition> list = new ArrayList<Condition>();

  public Condition() {
  }

  public Condition(Node conditionNode) throws KettleXMLException {
    negate = "Y".equalsIgnoreCase(XMLHandler.getTagValue(conditionNode, "negated"));
    operator = Math.max(OPERATOR_NONE, indexOf(operators, XMLHandler.getTagValue(conditionNode, "operator")));
    Node conditions = XMLHandler.getSubNode(conditionNode, "conditions");
    for (Node sub : XMLHandler.getNodes(conditions, XML_TAG)) {
      list.add(new Condition(sub));
    }
    if (!list.isEmpty()) {
      return;
    }
    leftValuename = XMLHandler.getTagValue(conditionNode, "leftvalue");
    String func = XMLHandler.getTagValue(conditionNode, "function");
    function = func == null ? FUNC_EQUAL : indexOf(functions, func);
    if (function < 0) {
      throw new KettleXMLException("Unknown condition function '" + func + "'", null);
    }
    rightValuename = XMLHandler.getTagValue(conditionNode, "rightvalue");
    Node value = XMLHandler.getSubNode(conditionNode, "value");
    if (value != null) {
      try {
        // Only name, type, text, isnull and mask are read from the value element here (and written
        // back by getXML); Kettle's value element also carries length and precision, which this
        // stub drops.
        rightExactMeta = ValueMetaFactory.createValueMeta(Const.NVL(XMLHandler.getTagValue(value, "name"), "constant"),
          ValueMetaBase.getType(Const.NVL(XMLHandler.getTagValue(value, "type"), "String")));
        rightExactMeta.setConversionMask(XMLHandler.getTagValue(value, "mask"));
        String text = XMLHandler.getTagValue(value, "text");
        rightExactData = "Y".equalsIgnoreCase(XMLHandler.getTagValue(value, "isnull")) || text == null ? null
          : rightExactMeta.convertDataFromString(text, new ValueMetaString("text"), null, null,
            ValueMetaInterface.TRIM_TYPE_NONE);
      } catch (KettleException e) {
        throw new KettleXMLException("Unable to read the condition's value", e);
      }
    }
  }

  private static int indexOf(String[] names, String name) {
    return name == null ? -1 : Arrays.asList(names).indexOf(name.trim().toUpperCase());
  }

  public String getXML() throws KettleValueException {
    StringBuilder xml = new StringBuilder("<" + XML_TAG + ">");
    xml.append(XMLHandler.addTagValue("negated", negate, false));
    if (operator != OPERATOR_NONE) {
      xml.append(XMLHandler.addTagValue("operator", operators[operator], false));
    }
    if (!list.isEmpty()) {
      xml.append("<conditions>");
      for (Condition c : list) {
        xml.append(c.getXML());
      }
      xml.append("</conditions>");
    } else {
      xml.append(XMLHandler.addTagValue("leftvalue", leftValuename, false))
        .append(XMLHandler.addTagValue("function", functions[function], false))
        .append(XMLHandler.addTagValue("rightvalue", rightValuename, false));
      if (rightExactMeta != null) {
        xml.append("<value>").append(XMLHandler.addTagValue("name", rightExactMeta.getName(), false))
          .append(XMLHandler.addTagValue("type", rightExactMeta.getTypeDesc(), false))
          .append(XMLHandler.addTagValue("text", rightExactMeta.getString(rightExactData), false))
          .append(XMLHandler.addTagValue("isnull", rightExactData == null, false))
          .append(XMLHandler.addTagValue("mask", rightExactMeta.getConversionMask(), false)).append("</value>");
      }
    }
    return xml.append("</" + XML_TAG + ">").toString();
  }

  /** True when the row meets the condition. */
  public boolean evaluate(RowMetaInterface rowMeta, Object[] r) {
    boolean result;
    if (list.isEmpty()) {
      result = evaluateLeaf(rowMeta, r);
    } else {
      result = list.get(0).evaluate(rowMeta, r);
      for (int i = 1; i < list.size(); i++) {
        Condition next = list.get(i);
        boolean value = next.evaluate(rowMeta, r);
        switch (next.operator) {
          case OPERATOR_OR:
            result = result || value;
            break;
          case OPERATOR_AND:
            result = result && value;
            break;
          case OPERATOR_OR_NOT:
            result = result || !value;
            break;
          case OPERATOR_AND_NOT:
          case OPERATOR_NOT:
            result = result && !value;
            break;
          case OPERATOR_XOR:
            result = result ^ value;
            break;
          default:
            result = value;
            break;
        }
      }
    }
    return negate != result;
  }

  private boolean evaluateLeaf(RowMetaInterface rowMeta, Object[] r) {
    if (function == FUNC_TRUE || leftValuename == null || leftValuename.isEmpty()) {
      return true;
    }
    try {
      int leftIndex = rowMeta.indexOfValue(leftValuename);
      if (leftIndex < 0) {
        throw new IllegalArgumentException("Field '" + leftValuename + "' of the condition is not in the row");
      }
      ValueMetaInterface leftMeta = rowMeta.getValueMeta(leftIndex);
      Object left = r[leftIndex];
      ValueMetaInterface rightMeta = rightExactMeta;
      Object right = rightExactData;
      if (rightValuename != null && !rightValuename.isEmpty()) {
        int rightIndex = rowMeta.indexOfValue(rightValuename);
        if (rightIndex < 0) {
          throw new IllegalArgumentException("Field '" + rightValuename + "' of the condition is not in the row");
        }
        rightMeta = rowMeta.getValueMeta(rightIndex);
        right = r[rightIndex];
      }
      switch (function) {
        case FUNC_NULL:
          return leftMeta.isNull(left);
        case FUNC_NOT_NULL:
          return !leftMeta.isNull(left);
        default:
          break;
      }
      if (function <= FUNC_LARGER_EQUAL) {
        Object rightAsLeft = rightMeta == null ? null : leftMeta.convertData(rightMeta, right);
        int cmp = leftMeta.compare(left, rightAsLeft);
        switch (function) {
          case FUNC_EQUAL:
            return cmp == 0;
          case FUNC_NOT_EQUAL:
            return cmp != 0;
          case FUNC_SMALLER:
            return cmp < 0;
          case FUNC_SMALLER_EQUAL:
            return cmp <= 0;
          case FUNC_LARGER:
            return cmp > 0;
          default:
            return cmp >= 0;
        }
      }
      String text = leftMeta.getString(left);
      String pattern = rightMeta == null ? null : rightMeta.getString(right);
      if (text == null || pattern == null) {
        return false;
      }
      switch (function) {
        case FUNC_REGEXP:
          return Pattern.matches(pattern, text);
        case FUNC_IN_LIST:
          return Arrays.asList(pattern.split(";", -1)).contains(text);
        case FUNC_CONTAINS:
          return text.contains(pattern);
        case FUNC_STARTS_WITH:
          return text.startsWith(pattern);
        case FUNC_ENDS_WITH:
          return text.endsWith(pattern);
        default:
          // LIKE: % is any text, _ is one character
          StringBuilder regex = new StringBuilder();
          for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
          }
          return Pattern.matches(regex.toString(), text);
      }
    } catch (KettleValueException e) {
      throw new IllegalArgumentException("Unable to evaluate condition on field '" + leftValuename + "'", e);
    }
  }

  public Object clone() {
    try {
      Condition c = (Condition) super.clone();
      c.list = new ArrayList<Condition>();
      for (Condition sub : list) {
        c.list.add((Condition) sub.clone());
      }
      return c;
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Gives the condition's XML, unlike Kettle, where toString builds a readable, indented
   * expression of the fields, functions and operators.
   */
  public String toString() {
    try {
      return getXML();
    } catch (KettleValueException e) {
      return leftValuename + " " + functions[function];
    }
  }
}
