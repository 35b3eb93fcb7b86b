/*
 * Binds the plain unique-rows step to the shared Spark SQL logic. It keeps the typed
 * UniqueRowsMeta and converts it with UniqueRowsMetaDataMapper when the base class requests the
 * AEL metadata. The base class does the input conversion, the query execution and the output
 * routing.
 */
package org.pentaho.di.engine.spark.impl.ops.uniquerows;

import java.util.function.Supplier;

import org.apache.spark.api.java.JavaSparkContext;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.engine.api.ExecutionContext;
import org.pentaho.di.engine.api.model.Operation;
import org.pentaho.di.engine.api.model.Transformation;
import org.pentaho.di.engine.spark.api.SparkOperation;
import org.pentaho.di.engine.spark.impl.functions.KettleToSparkRowFunction;
import org.pentaho.di.engine.spark.impl.functions.SparkToKettleRowFunction;
import org.pentaho.di.engine.spark.impl.ops.uniquerows.mapper.UniqueRowsMetaDataMapper;
import org.pentaho.di.engine.spark.impl.ops.uniquerows.model.UniqueRowsAelMeta;
import org.pentaho.di.engine.spark.spi.SparkOperationFactory;
import org.pentaho.di.engine.spark.util.MetaHelper;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.uniquerows.UniqueRowsMeta;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UniqueRowsSparkOperation extends BaseUniqueRowsSparkOperation implements SparkOperation {

  private static final long serialVersionUID = 1778585150509557393L;
  private final Logger LOG = LoggerFactory.getLogger( UniqueRowsSparkOperation.class );

  private final UniqueRowsMeta uniqueRowsMeta;

  /**
   * The constructor is private, so creation goes through the constructor reference handed to the
   * factory.
   */
  private UniqueRowsSparkOperation( Operation operation, Transformation transformation, StepMeta stepMeta,
                                    JavaSparkContext sparkContext, ExecutionContext executionContext ) {
    super( operation, transformation, stepMeta, sparkContext, executionContext );

    // This field is only read in mapToUniqueRowsAelMeta. That method is called from apply after
    // construction, so the field is already set when it is used.
    uniqueRowsMeta = MetaHelper.getTypedStepMeta( stepMeta, UniqueRowsMeta.class );
  }

  /**
   * The factory pairs the constructor with suppliers for the two row-conversion functions between
   * Kettle and Spark rows.
   */
  public static SparkOperationFactory factory() {
    return new SparkOperationFactory( UniqueRowsSparkOperation::new,
        new Supplier[] { SparkToKettleRowFunction::new, KettleToSparkRowFunction::new } );
  }

  @Override protected UniqueRowsAelMeta mapToUniqueRowsAelMeta( RowMetaInterface inRowMeta,
                                                               RowMetaInterface outRowMeta ) {
    return UniqueRowsMetaDataMapper.fromPdiToAelUniqueRowsMeta( uniqueRowsMeta, inRowMeta, outRowMeta );
  }
}
