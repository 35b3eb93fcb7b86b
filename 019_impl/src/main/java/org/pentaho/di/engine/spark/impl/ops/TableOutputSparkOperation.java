/*
 * Writes incoming rows to a database table with Spark's JDBC writer while passing the same rows
 * downstream. apply caches the input, sets it as output, and then calls tableOutputAction. That
 * method converts the rows to a Dataset and builds JDBC properties from the step's DatabaseMeta.
 * Depending on the step settings, it keeps and renames only the mapped fields and truncates the
 * target table. It then appends the Dataset. KettleDatabaseException from these steps is rethrown
 * unchecked.
 */
package org.pentaho.di.engine.spark.impl.ops;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.types.StructField;
import org.pentaho.di.core.database.Database;
import org.pentaho.di.core.exception.KettleDatabaseException;
import org.pentaho.di.core.util.Utils;
import org.pentaho.di.engine.api.ExecutionContext;
import org.pentaho.di.engine.api.model.Operation;
import org.pentaho.di.engine.api.model.Row;
import org.pentaho.di.engine.api.model.Transformation;
import org.pentaho.di.engine.spark.api.BaseSparkOperation;
import org.pentaho.di.engine.spark.impl.accumulators.MetricsAccumulator;
import org.pentaho.di.engine.spark.impl.functions.KettleToSparkRowFunction;
import org.pentaho.di.engine.spark.impl.functions.RowToSparkDatasetConverter;
import org.pentaho.di.engine.spark.spi.SparkOperationFactory;
import org.pentaho.di.engine.spark.util.MetaHelper;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.tableoutput.TableOutputMeta;

public class TableOutputSparkOperation extends BaseSparkOperation {
  private static final String USER_PROPERTY = "user";
  private static final String PWD_PROPERTY = "password";
  private static final String DRIVER_PROPERTY = "driver";
  /**
   * This separator joins the schema name and table name into the qualified table passed to the
   * JDBC writer.
   */
  private static final String DOT = ".";
  private final TransMeta transMeta;
  private final TableOutputMeta outputMeta;

  private final JavaSparkContext sparkContext;
  /**
   * This starts empty and is replaced by the subscriber's accumulator before tableOutputAction
   * uses it.
   */
  private MetricsAccumulator metricsAccumulator = MetricsAccumulator.empty();

  public TableOutputSparkOperation( Operation operation, Transformation transformation,
                                   StepMeta stepMeta, JavaSparkContext sparkContext,
                                   ExecutionContext executionContext ) {
    super( operation );
    transMeta = stepMeta.getParentTransMeta();
    outputMeta = MetaHelper.getTypedStepMeta( stepMeta, TableOutputMeta.class );
    this.sparkContext = sparkContext;
  }

  public static SparkOperationFactory factory() {
    return new SparkOperationFactory( TableOutputSparkOperation::new, KettleToSparkRowFunction::new );
  }


  @Override public Optional<Operation> getLogicalOperation() {
    return Optional.of( operation );
  }

  @Override public void apply( Subscriber subscriber ) {
    metricsAccumulator = subscriber.getMetricsAccumulator();
    // The cache lets downstream consumers reuse the partitions computed for the write instead of
    // recomputing the upstream steps. A missing input becomes an empty RDD.
    JavaRDD<Row> rdd = subscriber.getInput().orElse( sparkContext.emptyRDD() ).cache();
    subscriber.setOutput( rdd );
    // The JDBC write is a Spark action, so the database insert runs during apply, unlike lazy
    // transformations.
    tableOutputAction( rdd );
  }

  private void tableOutputAction( JavaRDD<Row> rdd ) {
    // The row metadata is found by this operation's id and gives the column names that the field
    // mapping below refers to.
    Dataset<org.apache.spark.sql.Row> rowDataset =
      RowToSparkDatasetConverter.convert( rdd, MetaHelper.getRowMeta( transMeta, getId() ),
        outputMeta.getParentStepMeta().getStepID(), metricsAccumulator );
    try {
      // The user, password and driver set next overwrite any same-named entries that come from the
      // connection properties.
      Properties connectionProperties =
        outputMeta.getDatabaseMeta().getConnectionProperties();
      connectionProperties
        .setProperty( USER_PROPERTY, outputMeta.getDatabaseMeta().getUsername() );
      connectionProperties
        .setProperty( PWD_PROPERTY, outputMeta.getDatabaseMeta().getPassword() );

      connectionProperties
        .setProperty( DRIVER_PROPERTY, outputMeta.getDatabaseMeta().getDriverClass() );

      // handle table output step "specify database fields"
      if ( outputMeta.specifyFields() ) {
        // For example, with incoming fields a, b, c, fieldStream [c, a] and fieldDatabase [col_c,
        // col_a], b is dropped and a and c are renamed to col_a and col_c. The Dataset keeps its
        // own column order, not the mapping's order.
        String[] fieldStream = outputMeta.getFieldStream();
        String[] fieldDatabase = outputMeta.getFieldDatabase();
        List<String> streamList = Arrays.asList( fieldStream );
        // The schema is read once before the loop, so dropping columns inside the loop does not
        // change which fields are visited.
        for ( StructField field : rowDataset.schema().fields() ) {
          if ( streamList.contains( field.name() ) == false ) {
            rowDataset = rowDataset.drop( field.name() );
          }
        }
        // fieldStream and fieldDatabase are paired by index, so fieldDatabase must be at least as
        // long as fieldStream. Spark's withColumnRenamed does nothing for a name that is not
        // present.
        for ( int i = 0; i < fieldStream.length; i++ ) {
          rowDataset = rowDataset.withColumnRenamed( fieldStream[i], fieldDatabase[i] );
        }
      }

      // handle "truncate table"
      if ( outputMeta.truncateTable() == true ) {
        // The truncation uses a separate Kettle connection and finishes before the Spark write
        // starts. The finally block disconnects even when connecting or truncating fails.
        Database database = new Database( outputMeta.getDatabaseMeta() );
        try {
          database.connect();
          database.truncateTable( outputMeta.getSchemaName(), outputMeta.getTableName() );
        } finally {
          database.disconnect();
        }
      }

      // Save the dataframe to the proper location.
      String table = org.pentaho.di.core.util.Utils.isEmpty( outputMeta.getSchemaName())
        ? outputMeta.getTableName() : outputMeta.getSchemaName() + DOT + outputMeta.getTableName();

      // Append mode adds rows to an existing table, so the table is emptied only when truncation
      // ran first.
      rowDataset.write().mode( SaveMode.Append ).jdbc( outputMeta.getDatabaseMeta().getURL(),
        table, connectionProperties );
    } catch ( KettleDatabaseException e ) {
      // Wrapping the exception in an unchecked one lets apply keep its signature, and the database
      // failure propagates to the caller of apply.
      throw new RuntimeException( e );
    }
  }

}
