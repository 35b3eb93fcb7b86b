/*
 * Binds the unique-rows-by-hash-set step to the shared Spark SQL logic. It reads the step's typed
 * metadata and converts it with the hash-set mapper when the base class asks. The base class does
 * the rest: the input conversion, the query execution and the output routing.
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
import org.pentaho.di.engine.spark.impl.ops.uniquerows.mapper.UniqueRowsByHashetMetaDataMapper;
import org.pentaho.di.engine.spark.impl.ops.uniquerows.model.UniqueRowsAelMeta;
import org.pentaho.di.engine.spark.spi.SparkOperationFactory;
import org.pentaho.di.engine.spark.util.MetaHelper;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.uniquerowsbyhashset.UniqueRowsByHashSetMeta;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UniqueRowsByHashSetSparkOperation extends BaseUniqueRowsSparkOperation implements SparkOperation {

  private static final long serialVersionUID = 1778585150509557393L;
  private final Logger LOG = LoggerFactory.getLogger( UniqueRowsByHashSetSparkOperation.class );

  private final UniqueRowsByHashSetMeta uniqueRowsByHashSetMeta;

  /**
   * The constructor is private, so instances are created only through the constructor reference
   * passed in factory().
   */
  private UniqueRowsByHashSetSparkOperation( Operation operation, Transformation transformation, StepMeta stepMeta,
                                             JavaSparkContext sparkContext, ExecutionContext executionContext ) {
    super( operation, transformation, stepMeta, sparkContext, executionContext );

    // The typed metadata is assigned after the base constructor returns. This is safe because
    // mapToUniqueRowsAelMeta is only called from apply, never from the base constructor.
    uniqueRowsByHashSetMeta = MetaHelper.getTypedStepMeta( stepMeta,
        UniqueRowsByHashSetMeta.class );
  }

  /**
   * The factory pairs the constructor with suppliers for the two row-conversion functions used
   * between Kettle and Spark rows.
   */
  public static SparkOperationFactory factory() {
    return new SparkOperationFactory( UniqueRowsByHashSetSparkOperation::new,
        new Supplier[] { SparkToKettleRowFunction::new, KettleToSparkRowFunction::new } );
  }

  @Override protected UniqueRowsAelMeta mapToUniqueRowsAelMeta( RowMetaInterface inRowMeta,
                                                               RowMetaInterface outRowMeta ) {
    return UniqueRowsByHashetMetaDataMapper.fromPdiToAelUniqueRowsByHashSetRowsMeta( uniqueRowsByHashSetMeta,
        inRowMeta, outRowMeta );
  }
}
