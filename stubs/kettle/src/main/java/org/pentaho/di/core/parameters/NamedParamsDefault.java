// Stand-in for the ETL host's named-parameter store: definitions with default, description and value.
package org.pentaho.di.core.parameters;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the ETL host's named-parameter store: definitions with default, description and value. */
public class NamedParamsDefault implements NamedParams {
  private static class Param {
    String defValue;
    String description;
    String value;
  }

  private final Map<String, Param> params = new LinkedHashMap<String, Param>();

  public void addParameterDefinition(String key, String defValue, String description)
    throws DuplicateParamException {
    if (params.containsKey(key)) {
      throw new DuplicateParamException("Duplicate parameter '" + key + "'");
    }
    Param p = new Param();
    p.defValue = defValue;
    p.description = description;
    params.put(key, p);
  }

  private Param get(String key) throws UnknownParamException {
    Param p = params.get(key);
    if (p == null) {
      throw new UnknownParamException("Unknown parameter '" + key + "'");
    }
    return p;
  }

  public void setParameterValue(String key, String value) throws UnknownParamException {
    get(key).value = value;
  }

  public String getParameterValue(String key) throws UnknownParamException {
    return get(key).value;
  }

  public String getParameterDescription(String key) throws UnknownParamException {
    return get(key).description;
  }

  public String getParameterDefault(String key) throws UnknownParamException {
    return get(key).defValue;
  }

  public String[] listParameters() {
    return params.keySet().toArray(new String[0]);
  }

  public void eraseParameters() {
    params.clear();
  }

  public void clearParameters() {
    for (Param p : params.values()) {
      p.value = null;
    }
  }

  public void copyParametersFrom(NamedParams other) {
    if (other == null || other == this) {
      return;
    }
    for (String key : other.listParameters()) {
      try {
        if (!params.containsKey(key)) {
          addParameterDefinition(key, other.getParameterDefault(key), other.getParameterDescription(key));
        }
        setParameterValue(key, other.getParameterValue(key));
      } catch (UnknownParamException | DuplicateParamException e) {
        // the key was just listed, so it exists
      }
    }
  }

  /** Nothing to activate on its own: the owner pushes the values into its variables. */
  public void activateParameters() {
  }
}
