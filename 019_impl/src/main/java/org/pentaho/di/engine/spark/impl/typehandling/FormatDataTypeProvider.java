/*
 * Wraps an IFormatDataType enum class and resolves its constants by numeric id. The constructor
 * copies the enum constants into a list where each constant's position equals its id, and
 * getDataType returns the entry at that position.
 */
package org.pentaho.di.engine.spark.impl.typehandling;

import java.io.Serializable;
import java.util.ArrayList;

import org.pentaho.di.engine.spark.api.IFormatDataType;
import org.pentaho.di.engine.spark.api.IFormatDataTypeProvider;

public class FormatDataTypeProvider implements Serializable, IFormatDataTypeProvider {

  Class<? extends IFormatDataType> iFormatDataType;

  ArrayList<IFormatDataType> enumValues = new ArrayList<>();

  public FormatDataTypeProvider( Class<? extends IFormatDataType> iFormatDataType ) {

    this.iFormatDataType = iFormatDataType;

    for ( IFormatDataType formatDataType : iFormatDataType.getEnumConstants() ) {
      // The ids must run from 0 upward in declaration order, or add(index, element) throws.
      enumValues.add( formatDataType.getId(), formatDataType );
    }

  }

  public Class<? extends IFormatDataType> getFormatDataType() {
    return iFormatDataType;
  }

  @Override
  public IFormatDataType getDataType( int id ) {
    return enumValues.get( id );
  }

}
