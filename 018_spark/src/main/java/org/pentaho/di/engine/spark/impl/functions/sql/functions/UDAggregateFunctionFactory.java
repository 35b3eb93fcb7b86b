/*
 * Creates an aggregate function from its class with the no-argument constructor, returning null if
 * creation or the cast fails.
 */
package org.pentaho.di.engine.spark.impl.functions.sql.functions;

import org.apache.spark.sql.expressions.UserDefinedAggregateFunction;

public class UDAggregateFunctionFactory {
  public static UserDefinedAggregateFunction newInstance(Class clazz ){
    try {
      return ((UserDefinedAggregateFunction)clazz.newInstance()); 
    }catch (Exception e){
      return null;
    }
  }
}
