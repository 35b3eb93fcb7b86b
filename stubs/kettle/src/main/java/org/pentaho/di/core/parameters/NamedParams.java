// Stand-in for the ETL host's named parameters of a job or transformation (host API).
package org.pentaho.di.core.parameters;

/** Stand-in for the ETL host's named parameters of a job or transformation (host API). */
public interface NamedParams {
  void addParameterDefinition(String key, String defValue, String description) throws DuplicateParamException;

  void setParameterValue(String key, String value) throws UnknownParamException;

  String getParameterValue(String key) throws UnknownParamException;

  String getParameterDescription(String key) throws UnknownParamException;

  String getParameterDefault(String key) throws UnknownParamException;

  String[] listParameters();

  void eraseParameters();

  void clearParameters();

  void copyParametersFrom(NamedParams params);

  void activateParameters();
}
