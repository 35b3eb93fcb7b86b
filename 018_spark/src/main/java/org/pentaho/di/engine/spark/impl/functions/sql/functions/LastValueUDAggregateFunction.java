/*
 * Spark SQL aggregate that keeps the last usable value of a string column per group in a one-slot
 * buffer. Null or empty inputs are skipped when the second column is null or reads as true.
 * Otherwise they are stored as the text marker "null", which evaluate turns back into null. update
 * and merge both overwrite the slot whenever a value arrives, so the result is whichever value
 * Spark delivers last through rows and merged partial buffers.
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

public class LastValueUDAggregateFunction extends UserDefinedAggregateFunction {

  /**
   * An input string equal to "null" is stored the same way and also evaluates to null.
   */
  private String NULL_VALUE = "null";
  
  /**
   * Applies when the ignoreNulls column is null.
   */
  private Boolean DEFAULT_VALUE_IGNORE_NULLS = Boolean.TRUE;
  
  private DataType returnValueDataType;
  private StructType inputSchema;
  private StructType bufferSchema;

  public LastValueUDAggregateFunction() {
    List<StructField> inputFields = new ArrayList<StructField>();
    inputFields.add( DataTypes.createStructField( "inputColumn", DataTypes.StringType, false ) );
    inputFields.add( DataTypes.createStructField( "ignoreNulls", DataTypes.StringType, true ) );
    inputSchema = DataTypes.createStructType( inputFields );

    List<StructField> bufferFields = new ArrayList<StructField>();
    // Holds the latest kept value, or "" while nothing has been kept.
    bufferFields.add( DataTypes.createStructField( "firstValue", DataTypes.StringType, true ) );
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
    // Initialize the value string
    buffer.update( 0, "" );
  }

  /*
   * 
   * @see org.apache.spark.sql.expressions.UserDefinedAggregateFunction#update(org.apache.spark.sql.expressions.
   * MutableAggregationBuffer, org.apache.spark.sql.Row)
   */
  @Override public void update( MutableAggregationBuffer buffer, Row input ) {
    String newValue = input.getString( 0 );
    // Boolean.valueOf is true only for "true" in any letter case, so any other text, such as
    // "yes", stops nulls from being ignored.
    Boolean ignoreNulls = input.getString( 1 ) == null ? DEFAULT_VALUE_IGNORE_NULLS : Boolean.valueOf( input.getString( 1 ) );
    String bufferValue = buffer.getString( 0 );

    // Verify if we should care of null values.
    if ((newValue == null || newValue.isEmpty()) && ignoreNulls) {
        // The buffer keeps its earlier value.
        return;
    }

    // Nulls are not ignored: the null marker becomes the last value.
    if ((newValue == null || newValue.isEmpty()) && !ignoreNulls){
        // A later value can still overwrite the marker, and a trailing null wins: "a" then null
        // with "false" evaluates to null.
        buffer.update( 0, NULL_VALUE );
        return;
    }

    // Finally we have the value. So we set it to the local buffer.
    buffer.update( 0, newValue );         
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

    // If the second value is defined, we will replace the first one
    if ( buffer2Value != null && !buffer2Value.isEmpty() ) {
      // An empty buffer2 means its partition kept nothing, so buffer1 stays as it is; a buffer2
      // holding the marker still replaces it.
      buffer1.update( 0, buffer2Value );
      return;
    }
  }

  /*
   * 
   * @see org.apache.spark.sql.expressions.UserDefinedAggregateFunction#evaluate(org.apache.spark.sql.Row)
   */
  @Override public String evaluate( Row buffer ) {
    // Get the last function value
    String bufferValue = buffer.getString( 0 );
    // Example: a slot holding "null" returns null, while "" from a group of skipped values returns
    // the empty string.
    bufferValue = (NULL_VALUE.equals(bufferValue)) ? null : bufferValue;
    return bufferValue;
  }
}
