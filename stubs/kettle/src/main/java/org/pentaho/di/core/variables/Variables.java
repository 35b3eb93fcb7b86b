// Stand-in for the ETL host's variable space: a map of variables, filled from a parent space (or the JVM's
// system properties), with ${NAME} and %%NAME%% substitution.
package org.pentaho.di.core.variables;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the ETL host's variable space: a map of variables, filled from a parent space (or the
 * JVM's system properties), with ${NAME} and %%NAME%% substitution.
 */
public class Variables implements VariableSpace {
  private Map<String, String> properties = new ConcurrentHashMap<String, String>();
  private VariableSpace parent;
  private boolean initialized;

  public void initializeVariablesFrom(VariableSpace parent) {
    this.parent = parent;
    for (String key : System.getProperties().stringPropertyNames()) {
      properties.put(key, System.getProperty(key));
    }
    if (parent != null) {
      copyVariablesFrom(parent);
    }
    initialized = true;
  }

  public void copyVariablesFrom(VariableSpace space) {
    if (space != null && space != this) {
      for (String name : space.listVariables()) {
        String value = space.getVariable(name);
        if (value != null) {
          properties.put(name, value);
        }
      }
    }
  }

  public void shareVariablesWith(VariableSpace space) {
    if (space instanceof Variables) {
      this.properties = ((Variables) space).properties;
    } else {
      copyVariablesFrom(space);
    }
  }

  public VariableSpace getParentVariableSpace() {
    return parent;
  }

  public void setParentVariableSpace(VariableSpace parent) {
    this.parent = parent;
  }

  public void setVariable(String variableName, String variableValue) {
    if (variableValue != null) {
      properties.put(variableName, variableValue);
    } else {
      properties.remove(variableName);
    }
  }

  public String getVariable(String variableName, String defaultValue) {
    String value = properties.get(variableName);
    if (value == null && !initialized) {
      value = System.getProperty(variableName);
    }
    return value == null ? defaultValue : value;
  }

  public String getVariable(String variableName) {
    return getVariable(variableName, null);
  }

  public String[] listVariables() {
    return properties.keySet().toArray(new String[0]);
  }

  /**
   * Only ${NAME} and %%NAME%% are replaced in this stub; the host also turns $[..] hex codes into
   * characters.
   */
  public String environmentSubstitute(String aString) {
    if (aString == null) {
      return null;
    }
    String s = substitute(aString, "${", "}");
    return substitute(s, "%%", "%%");
  }

  private String substitute(String text, String open, String close) {
    StringBuilder sb = new StringBuilder();
    int pos = 0;
    while (true) {
      int start = text.indexOf(open, pos);
      int end = start < 0 ? -1 : text.indexOf(close, start + open.length());
      if (start < 0 || end < 0) {
        sb.append(text.substring(pos));
        return sb.toString();
      }
      String name = text.substring(start + open.length(), end);
      String value = getVariable(name);
      sb.append(text, pos, start).append(value != null ? value : text.substring(start, end + close.length()));
      pos = end + close.length();
    }
  }
}
