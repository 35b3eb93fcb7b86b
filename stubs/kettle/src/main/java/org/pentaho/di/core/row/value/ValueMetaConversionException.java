// Stand-in for the host's value conversion error: a value could not be converted between two host types.
package org.pentaho.di.core.row.value;

import org.pentaho.di.core.exception.KettleValueException;

public class ValueMetaConversionException extends KettleValueException {

  private static final long serialVersionUID = 1L;

  public ValueMetaConversionException( String message, Throwable cause ) {
    super( message, cause );
  }
}
