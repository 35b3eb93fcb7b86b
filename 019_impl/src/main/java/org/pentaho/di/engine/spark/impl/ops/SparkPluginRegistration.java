package org.pentaho.di.engine.spark.impl.ops;

import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import org.apache.spark.api.java.JavaSparkContext;
import org.pentaho.di.core.exception.KettlePluginException;
import org.pentaho.di.core.plugins.EnginePluginType;
import org.pentaho.di.core.plugins.PluginInterface;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.plugins.PluginRegistryExtension;
import org.pentaho.di.core.plugins.StepPluginType;
import org.pentaho.di.engine.api.Engine;
import org.pentaho.di.engine.api.ExecutionContext;
import org.pentaho.di.engine.api.model.Operation;
import org.pentaho.di.engine.api.model.Transformation;
import org.pentaho.di.engine.spark.api.SparkOperation;
import org.pentaho.di.engine.spark.api.SparkOperationResolver;
import org.pentaho.di.engine.spark.impl.SparkEngine;
import org.pentaho.di.engine.spark.impl.ops.groupby.GroupBySparkOperation;
import org.pentaho.di.engine.spark.impl.ops.groupby.MemoryGroupBySparkOperation;
import org.pentaho.di.engine.spark.impl.ops.uniquerows.UniqueRowsByHashSetSparkOperation;
import org.pentaho.di.engine.spark.impl.ops.uniquerows.UniqueRowsSparkOperation;
import org.pentaho.di.engine.spark.spi.SparkOperationFactory;
import org.pentaho.di.trans.step.StepMeta;

/**
 * Joins the operations to the engine and the plug-in registry (found through
 * java.util.ServiceLoader when the registry starts, before the plug-ins are announced):
 * the engine plug-in "spark" is handed out as a SparkEngine on an unbounded thread pool (streaming
 * operations block threads for the whole run) with this class as its resolver, and each step
 * plug-in named in FACTORIES hands out the SparkOperationFactory of its operation, through which
 * RegisteredFunction rebuilds functions on the workers. A step without an operation here runs its
 * host step through GenericSparkOperation, on one partition.
 */
public class SparkPluginRegistration implements PluginRegistryExtension, SparkOperationResolver {

  /** host step id -> factory of the operation that serves it */
  static final Map<String, Supplier<SparkOperationFactory>> FACTORIES =
    ImmutableMap.<String, Supplier<SparkOperationFactory>>builder()
      .put( "TextFileInput", FileInputSparkOperation::factory )
      .put( "TextFileOutput", FileOutputSparkOperation::factory )
      .put( "AvroInput", AvroInputSparkOperation::factory )
      .put( "AvroOutput", AvroOutputSparkOperation::factory )
      .put( "OrcInput", OrcInputSparkOperation::factory )
      .put( "OrcOutput", OrcOutputSparkOperation::factory )
      .put( "ParquetInput", ParquetInputSparkOperation::factory )
      .put( "ParquetOutput", ParquetOutputSparkOperation::factory )
      .put( "TableOutput", TableOutputSparkOperation::factory )
      .put( "SortRows", SortSparkOperation::factory )
      .put( "FilterRows", FilterSparkOperation::factory )
      .put( "GroupBy", GroupBySparkOperation::factory )
      .put( "MemoryGroupBy", MemoryGroupBySparkOperation::factory )
      .put( "Unique", UniqueRowsSparkOperation::factory )
      .put( "UniqueRowsByHashSet", UniqueRowsByHashSetSparkOperation::factory )
      .put( "MergeJoin", MergeJoinSparkOperation::factory )
      .put( "StreamLookup", StreamLookupSparkOperation::factory )
      .put( "Abort", AbortSparkOperation::factory )
      .put( "TransExecutor", TransExecutorSparkOperation::factory )
      .put( "RowsFromResult", RowsFromResultSparkOperation::factory )
      .put( "RowsToResult", RowsToResultSparkOperation::factory )
      .put( "RecordsFromStream", RecordsFromStreamSparkOperation::factory )
      .put( "KafkaConsumerInput", KafkaSparkOperation::factory )
      .put( "MQTTConsumer", MQTTSparkOperation::factory )
      .build();

  @Override public void init( PluginRegistry registry ) {
    registry.addClassFactory( EnginePluginType.class, Engine.class, "spark",
      () -> new SparkEngine( Executors.newCachedThreadPool(), this ) );
    FACTORIES.forEach( ( stepId, factory ) ->
      registry.addClassFactory( StepPluginType.class, SparkOperationFactory.class, stepId, factory::get ) );
  }

  @Override public SparkOperation resolve( Operation operation, Transformation transformation, StepMeta stepMeta,
                                           JavaSparkContext javaSparkContext, ExecutionContext context )
    throws KettlePluginException {
    // the plug-in answers to all its ids (e.g. HadoopFileInputPlugin and TextFileInput)
    PluginInterface plugin = PluginRegistry.getInstance().getPlugin( StepPluginType.class, stepMeta.getStepID() );
    Supplier<SparkOperationFactory> factory = plugin == null ? FACTORIES.get( stepMeta.getStepID() )
      : Arrays.stream( plugin.getIds() ).map( FACTORIES::get ).filter( Objects::nonNull ).findFirst().orElse( null );
    if ( factory == null ) {
      return new GenericSparkOperation( javaSparkContext, operation, stepMeta, false );
    }
    return factory.get().getOperation( operation, transformation, stepMeta, javaSparkContext, context );
  }
}
