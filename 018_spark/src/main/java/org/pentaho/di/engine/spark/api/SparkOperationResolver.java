package org.pentaho.di.engine.spark.api;

import org.apache.spark.api.java.JavaSparkContext;
import org.pentaho.di.core.exception.KettlePluginException;
import org.pentaho.di.engine.api.ExecutionContext;
import org.pentaho.di.engine.api.model.Operation;
import org.pentaho.di.engine.api.model.Transformation;
import org.pentaho.di.trans.step.StepMeta;

/**
 * Maps a logical operation to a {@link SparkOperation} instance.
 *
 */
@FunctionalInterface
public interface SparkOperationResolver {


  /**
   * Generate the logical Spark operation that matches the provided {@link Operation}
   *
   * @throws KettlePluginException
   */
  SparkOperation resolve( Operation operation, Transformation transformation, StepMeta stepMeta, JavaSparkContext javaSparkContext, ExecutionContext context ) throws KettlePluginException;

}
