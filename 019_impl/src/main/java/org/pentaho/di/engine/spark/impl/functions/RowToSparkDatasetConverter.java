package org.pentaho.di.engine.spark.impl.functions;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.StructType;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.engine.api.model.Row;
import org.pentaho.di.engine.spark.impl.accumulators.MetricsAccumulator;
import org.pentaho.di.engine.spark.util.StructTypeMapper;
import org.pentaho.di.engine.spark.util.Util;

/**
 * Builds Spark Datasets from engine-row RDDs, converting each row with KettleToSparkRowFunction.
 */
public class RowToSparkDatasetConverter {

  /**
   * Converts an input RDD into a Spark Dataset.
   *
   * @param input            The input RDD
   * @param rowMeta          The row meta
   * @param metricsAccumulator  The metrics Accumulator
   * @param stepID           The step id
   * @return A Spark Dataset
   */
  public static Dataset<org.apache.spark.sql.Row> convert( JavaRDD<Row> input, RowMetaInterface rowMeta,
                                                           String stepID, MetricsAccumulator metricsAccumulator ) {
    SparkSession spark = Util.getSparkSession();
    // Schema and per-row mapper come from the same rowMeta, so column order and types agree.
    StructType schema = new StructTypeMapper( rowMeta ).schema();
    JavaRDD<org.apache.spark.sql.Row> sparkRDD =
      input.map( new KettleToSparkRowFunction( rowMeta, metricsAccumulator ).asRegisteredFunction( stepID ) );
    return spark.createDataFrame( sparkRDD, schema );
  }

  /**
   * Converts an input RDD into a Spark Dataset.
   *
   * @param schema           The schema
   * @param input            The input RDD
   * @param rowMeta          The row meta
   * @param metricsAccumulator  The metrics Accumulator
   * @param stepID           The step id
   * @return A Spark Dataset
   */
  public static Dataset<org.apache.spark.sql.Row> convert( StructType schema, JavaRDD<Row> input,
                                                           RowMetaInterface rowMeta, String stepID, MetricsAccumulator metricsAccumulator ) {
    // The caller's schema is used as given, while the row values still follow rowMeta. The two
    // must agree in field count, order and types for createDataFrame's rows to fit.
    SparkSession spark = Util.getSparkSession();
    JavaRDD<org.apache.spark.sql.Row> sparkRDD =
        input.map( new KettleToSparkRowFunction( rowMeta, metricsAccumulator ).asRegisteredFunction( stepID ) );
    return spark.createDataFrame( sparkRDD, schema );
  }
}
