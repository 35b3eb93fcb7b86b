/*
 * Spark SQL aggregate that joins a group's non-null string values into one string, using the
 * delimiter from the second input column, or ", " when that column is null or empty. The buffer
 * holds the joined text, the delimiter last used and a count of appended rows. update appends one
 * row's value, merge appends another partial buffer's text behind this one's, and evaluate returns
 * the text. The getDelimeter overloads differ: the Row one falls back to ", ", while the buffer
 * one returns null, which merge uses to see that no delimiter was stored.
 */
package org.pentaho.di.engine.spark.impl.functions.sql.functions;

import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.expressions.MutableAggregationBuffer;
import org.apache.spark.sql.expressions.UserDefinedAggregateFunction;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

public class ConcatStringUDAggregateFunction extends UserDefinedAggregateFunction {

  private static final String DEFAULT_CONCAT_DELIMETER = ", ";

  private DataType returnValueDataType;
  private StructType inputSchema;
  /**
   * Buffer slots are read by index: 0 is the joined text, 1 the delimiter and 2 the count;
   * initialize, update and merge rely on this order.
   */
  private StructType bufferSchema;

  public ConcatStringUDAggregateFunction() {
    List<StructField> inputFields = new ArrayList<StructField>();
    inputFields.add( DataTypes.createStructField( "inputColumn", DataTypes.StringType, false ) );
    inputFields.add( DataTypes.createStructField( "delimeter", DataTypes.StringType, true ) );
    inputSchema = DataTypes.createStructType( inputFields );

    List<StructField> bufferFields = new ArrayList<StructField>();
    bufferFields.add( DataTypes.createStructField( "concatString", DataTypes.StringType, true ) );
    bufferFields.add( DataTypes.createStructField( "concatDelimeter", DataTypes.StringType, true ) );
    bufferFields.add( DataTypes.createStructField( "counter", DataTypes.IntegerType, true ) );
    bufferSchema = DataTypes.createStructType( bufferFields );

    this.returnValueDataType = DataTypes.StringType;
  }

  @Override public StructType inputSchema() {
    return inputSchema;
  }

  @Override public StructType bufferSchema() {
    return bufferSchema;
  }

  @Override public DataType dataType() {
    return returnValueDataType;
  }

  @Override public boolean deterministic() {
    return true;
  }

  /*
   * 
   * @see org.apache.spark.sql.expressions.UserDefinedAggregateFunction#initialize(org.apache.spark.sql.expressions.
   * MutableAggregationBuffer)
   */
  @Override public void initialize( MutableAggregationBuffer buffer ) {
    // Initialize the concat string
    buffer.update( 0, "" );

    // Concat delimeter value
    buffer.update( 1, "" );

    // Aggregate function applies
    buffer.update( 2, 0 );
  }

  /*
   * 
   * @see org.apache.spark.sql.expressions.UserDefinedAggregateFunction#update(org.apache.spark.sql.expressions.
   * MutableAggregationBuffer, org.apache.spark.sql.Row)
   */
  @Override public void update( MutableAggregationBuffer buffer, Row input ) {
    String newRowValue = input.getString( 0 );
    String inputDelimeter = input.getString( 1 );
    String existingBufferValue = buffer.getString( 0 );
    int counter = buffer.getInt( 2 );

    StringBuffer newBufferValue = new StringBuffer();

    // Taken from this row, not from the buffer, so each row can set its own delimiter; the one
    // used last is stored in slot 1.
    String delimeter = getDelimeter( input );
    // A null value leaves text, delimiter and count unchanged.
    if ( newRowValue == null ) {
      // If a null value arrives, there is nothing to report.
      return;
    } else {
      // The delimeter is only needed if the existing value is not void
      if ( existingBufferValue == null || existingBufferValue.trim().isEmpty() ) {
        // Empty or whitespace-only text is replaced, not joined, so no leading delimiter appears:
        // buffer "" and value "a" give "a".
        newBufferValue.append( newRowValue );
      } else {
        // Example: buffer "a" with row ("b", "-") gives "a-b"; with row ("b", null) it gives "a,
        // b".
        newBufferValue.append( existingBufferValue ).append( delimeter ).append( newRowValue );
      }
    }
    // Update the new concat string
    buffer.update( 0, newBufferValue.toString() );
    // Update the delimeter
    buffer.update( 1, delimeter );
    // Update delimeter counter
    buffer.update( 2, counter + 1 );

  }

  /**
   * Passes null to the buffer overload, so this always returns null.
   */
  protected String getDelimeter() {
    return getDelimeter( (MutableAggregationBuffer) null );
  }

  protected String getDelimeter( Row input ) {
    if ( input == null ) {
      return DEFAULT_CONCAT_DELIMETER;
    }

    String delimeter = null;
    try {
      // getString fails if slot 1 is missing or not a string, and that case also yields the
      // default.
      delimeter = input.getString( 1 );
    } catch ( Exception e ) {
      return DEFAULT_CONCAT_DELIMETER;
    }

    if ( delimeter == null || delimeter.isEmpty() ) {
      return DEFAULT_CONCAT_DELIMETER;
    }

    return delimeter;
  }

  /**
   * Returns null, not the default, when the buffer is null, unreadable or holds an empty
   * delimiter.
   */
  protected String getDelimeter( MutableAggregationBuffer buffer ) {
    if ( buffer == null ) {
      return null;
    }
    String delimeter = null;
    try {
      delimeter = buffer.getString( 1 );
    } catch ( Exception e ) {
      return null;
    }

    if ( delimeter == null || delimeter.isEmpty() ) {
      return null;
    }

    return delimeter;
  }

  /*
   * 
   * @see org.apache.spark.sql.expressions.UserDefinedAggregateFunction#merge(org.apache.spark.sql.expressions.
   * MutableAggregationBuffer, org.apache.spark.sql.Row)
   */
  @Override public void merge( MutableAggregationBuffer buffer1, Row buffer2 ) {
    StringBuffer newBufferValue = new StringBuffer();
    String buffer1Value = buffer1.getString( 0 );
    String buffer2Value = buffer2.getString( 0 );
    String buffer1Delimeter = buffer1.getString( 1 );
    String buffer2Delimeter = buffer2.getString( 1 );
    buffer1Delimeter = getDelimeter( buffer1 );
    // buffer2 is typed Row, so this picks the Row overload, which reads slot 1 and falls back to
    // ", "; unlike buffer1Delimeter it is never null.
    buffer2Delimeter = getDelimeter( buffer2 );

    int buffer1Count = buffer1.getInt( 2 );
    int buffer2Count = buffer2.getInt( 2 );

    // First of all we need to calculate the delimiter
    String delimeter = buffer1Delimeter != null ? buffer1Delimeter : buffer2Delimeter;

    // An empty second buffer (a partition without values) adds nothing, not even a delimiter
    if ( buffer2Value == null || buffer2Value.trim().isEmpty() ) {
      return;
    }

    // Concat both buffer values
    newBufferValue.append( buffer1Value != null ? buffer1Value : "" )
        .append( ( buffer1Value == null || buffer1Value.trim().isEmpty() ) ? "" : delimeter ).append( buffer2Value );

    // Example: buffer1 ("a", "-") and buffer2 ("b", ";") give "a-b"; buffer1 ("", "") and buffer2
    // ("b", ";") give "b", with ";" kept in slot 1.
    buffer1.update( 0, newBufferValue.toString() );
    // Keep the delimiter, so a later merge into this buffer uses it too
    buffer1.update( 1, delimeter );
  }

  /*
   * 
   * @see org.apache.spark.sql.expressions.UserDefinedAggregateFunction#evaluate(org.apache.spark.sql.Row)
   */
  @Override public String evaluate( Row buffer ) {
    // A group whose values were all null yields the empty string set by initialize.
    return buffer.getString( 0 );
  }
}
