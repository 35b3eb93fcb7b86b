// Stand-in for the ETL host's variable space (host API, not served by any registry).
package org.pentaho.di.core.variables;

/** Stand-in for the ETL host's variable space (host API, not served by any registry). */
public interface VariableSpace {
  void initializeVariablesFrom(VariableSpace parent);

  void copyVariablesFrom(VariableSpace space);

  void shareVariablesWith(VariableSpace space);

  VariableSpace getParentVariableSpace();

  void setParentVariableSpace(VariableSpace parent);

  void setVariable(String variableName, String variableValue);

  String getVariable(String variableName, String defaultValue);

  String getVariable(String variableName);

  String[] listVariables();

  String environmentSubstitute(String aString);
}
