/*
 * Adapts the Memory Group By step to the same Spark SQL group-by flow that the Group By operation
 * uses. The whole difference sits in the metadata type, MemoryGroupByMeta, and its mapper. The
 * base class does the DataFrame creation, function registration, query execution and row
 * conversion, so an in-memory group-by here runs as a Spark SQL aggregation and not as an
 * in-memory pass.
 */
package org.pentaho.di.engine.spark.impl.ops.groupby;

import org.apache.spark.api.java.JavaSparkContext;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.engine.api.ExecutionContext;
import org.pentaho.di.engine.api.model.Operation;
import org.pentaho.di.engine.api.model.Transformation;
import org.pentaho.di.engine.spark.impl.functions.KettleToSparkRowFunction;
import org.pentaho.di.engine.spark.impl.functions.SparkToKettleRowFunction;
import org.pentaho.di.engine.spark.impl.ops.groupby.mapper.MemoryGroupByMetaDataMapper;
import org.pentaho.di.engine.spark.impl.ops.groupby.model.GroupByAelMeta;
import org.pentaho.di.engine.spark.spi.SparkOperationFactory;
import org.pentaho.di.engine.spark.util.MetaHelper;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.memgroupby.MemoryGroupByMeta;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MemoryGroupBySparkOperation extends BaseGroupBySparkOperation {
  private static final long serialVersionUID = 1778585150509557393L;

  private final Logger LOG = LoggerFactory.getLogger( MemoryGroupBySparkOperation.class );

  /* MESSAGE CONSTANTS ***********************************************************************************************/
  private static final String TABLE_NAME_GROUP_BY = "groupByStepData";
  private static final String LOG_MESSAGE_PRINT_DATAFRAME_INCOMMING_ROWS = "Group By DataFrame Schema - Incomming Rows";
  private static final String LOG_MESSAGE_PRINT_DATAFRAME_OUTGOIING_ROWS = "Group By DataFrame Schema - Result Outgoing Rows";
  private static final String LOG_MESSAGE_PRINT_SQL_QUERY = "Executing the following Spark SQL Query for Group By transformation ";
  private static final String LOG_MESSAGE_REGISTER_UDAF = "registering UDAF '{0}' with class '{1}'";

  /**
   * Typed step metadata that is read once in the constructor and used by the mapping whenever
   * apply runs.
   */
  private final MemoryGroupByMeta memoryGroupByMeta;

  /**
   * The constructor is private and is reached only through the method reference in factory().
   */
  private MemoryGroupBySparkOperation( Operation operation, Transformation transformation, StepMeta stepMeta,
                                       JavaSparkContext sparkContext, ExecutionContext executionContext ) {
    super( operation, transformation, stepMeta, sparkContext, executionContext );
    // Runs after the base constructor, which has already resolved the input and output fields by
    // operation id.
    this.memoryGroupByMeta = MetaHelper.getTypedStepMeta( stepMeta, MemoryGroupByMeta.class );
  }

  public static SparkOperationFactory factory() {
    // Couples this constructor with the conversion functions between engine rows and Spark rows,
    // like the other group-by operation.
    return new SparkOperationFactory( MemoryGroupBySparkOperation::new, SparkToKettleRowFunction::new,
      KettleToSparkRowFunction::new );
  }

  @Override
  protected GroupByAelMeta mapToGroupByAelMeta( final RowMetaInterface inRowMeta,
                                                final RowMetaInterface outRowMeta ) {
    // Called from the base apply before validation; it turns the memory group-by settings into the
    // shared model that the query builder reads.
    return MemoryGroupByMetaDataMapper.fromPdiToAelGroupByMeta( this.memoryGroupByMeta, inRowMeta, outRowMeta );
  }
}
