// Stand-in helper for the ETL host's jobs and transformations (description and run alike): a variable space
// that holds named parameters and turns them into variables.
package org.pentaho.di.core.parameters;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.variables.Variables;

/**
 * Stand-in helper for the ETL host's jobs and transformations (description and run alike): a variable
 * space that holds named parameters and turns them into variables.
 */
public class NamedParamsVariables extends Variables implements NamedParams {
  private final NamedParams namedParams = new NamedParamsDefault();

  public void addParameterDefinition(String key, String defValue, String description)
    throws DuplicateParamException {
    namedParams.addParameterDefinition(key, defValue, description);
  }

  public void setParameterValue(String key, String value) throws UnknownParamException {
    namedParams.setParameterValue(key, value);
  }

  public String getParameterValue(String key) throws UnknownParamException {
    return namedParams.getParameterValue(key);
  }

  public String getParameterDescription(String key) throws UnknownParamException {
    return namedParams.getParameterDescription(key);
  }

  public String getParameterDefault(String key) throws UnknownParamException {
    return namedParams.getParameterDefault(key);
  }

  public String[] listParameters() {
    return namedParams.listParameters();
  }

  public void eraseParameters() {
    namedParams.eraseParameters();
  }

  public void clearParameters() {
    namedParams.clearParameters();
  }

  public void copyParametersFrom(NamedParams params) {
    namedParams.copyParametersFrom(params);
  }

  /** Sets each parameter's value, else the one {@link #otherValue} gives, else its default, as a variable. */
  public void activateParameters() {
    for (String key : listParameters()) {
      try {
        String value = Const.NVL(getParameterValue(key), otherValue(key));
        setVariable(key, Const.NVL(value, Const.NVL(getParameterDefault(key), "")));
      } catch (UnknownParamException e) {
        // listed above
      }
    }
  }

  /** A value for the parameter from elsewhere, used when none is set here; none by default. */
  protected String otherValue(String key) throws UnknownParamException {
    return null;
  }
}
