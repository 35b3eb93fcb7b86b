/*
 * Immutable row of Kettle field values with their column names, used as the element type of Spark
 * partitions. The value array is copied on the way in and on the way out, so callers cannot change
 * a row after it is built. Equality and hashing look only at the values, never at the names.
 */
package org.pentaho.di.engine.spark.spi;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.engine.api.model.Row;

public class KettleRow implements Row {
  private static final long serialVersionUID = 6223339699756456084L;
  private final Object[] values;
  private final List<String> names;

  public KettleRow( List<String> fieldNames, Object[] values ) {
    // Copies the array so later changes to the caller's array do not reach this row; a null array
    // stays null.
    this.values =
      Optional.ofNullable( values )
        .map( Object[]::clone )
        .orElse( null );
    // Names are required, and equals and hashCode use their count to decide how many values to
    // compare.
    this.names = Objects.requireNonNull( fieldNames );
  }

  public KettleRow( RowMetaInterface rowMeta, Object[] values ) {
    // Column names come from the row meta's field names, in order.
    this( Arrays.asList( rowMeta.getFieldNames() ), values );
  }

  @Override
  public Object[] getObjects() {
    return values != null ? values.clone() : null;
  }

  public List<String> getColumnNames() {
    return names;
  }

  @Override public boolean equals( Object o ) {
    if ( this == o ) {
      return true;
    }
    if ( o == null || getClass() != o.getClass() ) {
      return false;
    }

    KettleRow kettleRow = (KettleRow) o;

    if ( values == null || kettleRow.values == null ) {
      // When either array is null the rows are equal only if both are null.
      return values == kettleRow.values;
    }

    // only the values covered by the column names are compared; extra trailing values are ignored
    return Arrays.asList( values )
      .subList( 0, names.size() )
      .equals( Arrays.asList( kettleRow.values ).subList( 0, names.size() ) );
  }

  @Override public int hashCode() {
    // Hashes the same leading values that equals compares, so equal rows hash alike; for example
    // names [a, b] with values [1, 2, 3] and [1, 2, 9] compare equal and give the same hash.
    // Math.min keeps subList in range when the array is shorter than the name list.
    return values == null ? 0
      : Arrays.asList( values ).subList( 0, Math.min( names.size(), values.length ) ).hashCode();
  }

  @Override public String toString() {
    return "KettleRow{" + "names=" + names + ", values=" + Arrays.toString( values ) + '}';
  }
}
