/*
 * Keeps one shared manager that loads the Kettle plugin environment once and gives out the plugin
 * registry, the Spark driver service barrier and engine instances. Each public accessor calls
 * initializeOnce first. The first caller runs the initialization and every other caller blocks on
 * the same future, so a failure is rethrown to all callers and initialization is not retried.
 * EngineTracker listens to the plugin registry and completes one future per engine id in
 * engineMap. loadEngine can therefore hand out a future before the matching plugin is registered,
 * and the future completes when the plugin arrives.
 */
package org.pentaho.di.engine.spark;

import com.google.common.collect.Maps;

import java.io.File;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

import org.pentaho.di.core.KettleClientEnvironment;
import org.pentaho.di.core.KettleEnvironment;
import org.pentaho.di.core.compress.CompressionPluginType;
import org.pentaho.di.core.encryption.TwoWayPasswordEncoderPluginType;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettlePluginException;
import org.pentaho.di.core.extension.ExtensionPointPluginType;
import org.pentaho.di.core.plugins.DatabasePluginType;
import org.pentaho.di.core.plugins.EnginePluginType;
import org.pentaho.di.core.plugins.ImportRulePluginType;
import org.pentaho.di.core.plugins.KettleLifecyclePluginType;
import org.pentaho.di.core.plugins.LifecyclePluginType;
import org.pentaho.di.core.plugins.PluginInterface;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.plugins.PluginTypeInterface;
import org.pentaho.di.core.plugins.PluginTypeListener;
import org.pentaho.di.core.plugins.StepPluginType;
import org.pentaho.di.core.row.value.ValueMetaPluginType;
import org.pentaho.di.engine.api.Engine;
import org.pentaho.di.engine.spark.util.Util;
import org.pentaho.platform.servicecoordination.api.IServiceBarrier;
import org.pentaho.platform.servicecoordination.impl.ServiceBarrierManager;

/**
 * Singleton class responsible for managing any PDI system resource.
 */
public class SystemManager {

  /**
   * Barrier id passed to the service barrier manager by getServiceBarrier.
   */
  public static final String SPARK_DRIVER_SERVICE_BARRIER_ID = "SPARK_DRIVER";

  /**
   * These ids are passed in pairs to Util.overridePlugin at the end of initKettleEnvironment:
   * Hadoop input with text input, and Hadoop output with text output.
   */
  private static final String HADOOP_FILE_OUTPUT_PLUGIN = "HadoopFileOutputPlugin";

  private static final String TEXT_FILE_OUTPUT_PLUGIN = "TextFileOutput";

  private static final String HADOOP_FILE_INPUT_PLUGIN = "HadoopFileInputPlugin";

  private static final String TEXT_FILE_INPUT_PLUGIN = "TextFileInput";

  /**
   * orElseGet constructs a manager only while the reference is null, so after the first call the
   * stored instance is returned unchanged.
   */
  public static SystemManager getInstance() {
    return instance.updateAndGet( manager -> Optional.ofNullable( manager ).orElseGet( SystemManager::new ) );
  }

  /**
   * Stays null until getInstance first runs.
   */
  protected static final AtomicReference<SystemManager> instance = new AtomicReference<>();

  /**
   * If the Kettle environment is already up, the engine listener is registered here, engine plugins
   * already in the registry are passed to it, and the future is pre-completed so initializeOnce
   * does not initialize again.
   */
  protected SystemManager() {
    if ( KettleEnvironment.isInitialized() ) {
      EngineTracker tracker = new EngineTracker();
      PluginRegistry.getInstance().addPluginListener( EnginePluginType.class, tracker );
      PluginRegistry.getInstance().getPlugins( EnginePluginType.class ).forEach( tracker::pluginAdded );
      environmentInitialized.set( CompletableFuture.completedFuture( null ) );
    }
  }

  /**
   * Initializes first so that the returned registry already holds the loaded plugins.
   */
  public PluginRegistry getPluginRegistry() {
    initializeOnce();
    return PluginRegistry.getInstance();
  }

  /**
   * Initializes first, then looks up the barrier registered under SPARK_DRIVER_SERVICE_BARRIER_ID.
   */
  public IServiceBarrier getServiceBarrier() {
    initializeOnce();
    return ServiceBarrierManager.LOCATOR.getManager().getServiceBarrier( SPARK_DRIVER_SERVICE_BARRIER_ID );
  }

  // region environment init
  private final AtomicReference<CompletableFuture<Void>> environmentInitialized = new AtomicReference<>();

  /**
   * initializes the environment if not yet initialized, i.e. loading plugins;
   * blocks until said initialization completes
   */
  public void initializeOnce() {
    // A new future is built on every call, but only the caller whose compareAndSet succeeds stores
    // and completes it; the others discard it.
    CompletableFuture<Void> future = new CompletableFuture<>();
    if ( environmentInitialized.compareAndSet( null, future ) ) {
      try {
        // The listener is added before the environment loads plugins, so engines registered during
        // initialization still reach engineMap.
        PluginRegistry.getInstance().addPluginListener( EnginePluginType.class, new EngineTracker() );
        initKettleEnvironment();
        future.complete( null );
      } catch ( Throwable e ) {
        future.completeExceptionally( e );
      }
    }
    try {
      // Blocks until the winning caller finishes; once the stored future has failed, every later
      // call fails the same way.
      this.environmentInitialized.get().join();
    } catch ( CompletionException e ) {
      // The cause is unwrapped so callers see the original initialization failure and not the
      // CompletionException wrapper.
      throw new IllegalStateException( e.getCause() );
    }
  }

  // endregion

  // region engine loading
  private final ConcurrentMap<String, CompletableFuture<Engine>> engineMap = Maps.newConcurrentMap();

  /**
   * Connects plugin registry events for engine plugins to the per-id futures in engineMap.
   */
  private class EngineTracker implements PluginTypeListener {
    @Override
    public void pluginAdded( final Object serviceObject ) {
      PluginRegistry pluginRegistry = PluginRegistry.getInstance();
      final PluginInterface pluginInterface = (PluginInterface) serviceObject;
      try {
        // requireNonNull turns a null load result into a NullPointerException instead of
        // completing the futures with null.
        final Engine engine = Objects.requireNonNull( pluginRegistry.loadClass( pluginInterface, Engine.class ) );
        // A plugin can declare several ids; all of them receive the same engine instance.
        for ( final String id : pluginInterface.getIds() ) {
          getEngineFuture( id ).complete( engine );
        }
      } catch ( KettlePluginException e ) {
        // Load failures complete each id's future exceptionally, so callers waiting on loadEngine
        // get the error instead of hanging.
        for ( final String id : pluginInterface.getIds() ) {
          getEngineFuture( id ).completeExceptionally( e );
        }
      }
    }

    @Override
    public void pluginRemoved( final Object serviceObject ) {
      final PluginInterface pluginInterface = (PluginInterface) serviceObject;
      for ( final String id : pluginInterface.getIds() ) {
        // Dropping the entry makes a later loadEngine for this id return a fresh pending future;
        // futures already handed out keep their result.
        engineMap.remove( id );
      }
    }

    @Override
    public void pluginChanged( final Object serviceObject ) {

    }
  }

  /**
   * The returned future stays pending until a plugin with this id is added, and completes at that
   * moment.
   */
  public CompletableFuture<Engine> loadEngine( String id ) {
    initializeOnce();
    return getEngineFuture( id );
  }

  private CompletableFuture<Engine> getEngineFuture( final String id ) {
    // computeIfAbsent yields one shared future per id, so the tracker and loadEngine callers meet
    // on the same instance whichever comes first.
    return engineMap.computeIfAbsent( id, any -> new CompletableFuture<>() );
  }

  // endregion

  // region init environment

  private static void initKettleEnvironment() throws KettleException {
    String clientId = "spark";
    // Executor mode comes only from the isExecutor system property; any value other than "true"
    // (case-insensitive) keeps the driver client id "spark".
    if ( System.getProperty( "isExecutor", "false" ).equalsIgnoreCase( "true" ) ) {
      clientId = "spark-executor";
      File assembly = findExecutorAssembly();
      File dataIntegration = new File( assembly, "data-integration" );
      // On executors, both the user dir and the plugin base folder point at data-integration
      // inside the unpacked assembly.
      System.setProperty( "pentaho.user.dir", dataIntegration.getAbsolutePath() );
      System.setProperty( "KETTLE_PLUGIN_BASE_FOLDERS", dataIntegration.getAbsolutePath() );
    }
    KettleClientEnvironment.getInstance().setClient( KettleClientEnvironment.ClientType.OTHER );
    KettleClientEnvironment.getInstance().setClientID( clientId );
    KettleClientEnvironment.init( Arrays.<PluginTypeInterface>asList( ValueMetaPluginType.getInstance(),
      DatabasePluginType.getInstance(), ExtensionPointPluginType.getInstance(),
      TwoWayPasswordEncoderPluginType.getInstance() ) );
    KettleEnvironment.init( Arrays.<PluginTypeInterface>asList( StepPluginType.getInstance(),
      EnginePluginType.getInstance(), LifecyclePluginType.getInstance(), KettleLifecyclePluginType.getInstance(),
      ImportRulePluginType.getInstance(), CompressionPluginType.getInstance() ), false );
    // Runs after KettleEnvironment.init, so the step plugins named here are already registered.
    Util.overridePlugin( HADOOP_FILE_INPUT_PLUGIN, TEXT_FILE_INPUT_PLUGIN );
    Util.overridePlugin( HADOOP_FILE_OUTPUT_PLUGIN, TEXT_FILE_OUTPUT_PLUGIN );
  }

  /**
   * Matches directories, not files, whose names start with "pdi-" and end with ".zip". With no
   * match, indexing [0] throws ArrayIndexOutOfBoundsException. With several matches, the one
   * picked depends on listFiles order, which is not specified.
   */
  private static File findExecutorAssembly() {
    final File folder = new File( "." );
    // Finds the pdi zip in the working directory
    return folder.listFiles( path -> path.isDirectory() && path.getName().startsWith( "pdi-" )
      && path
      .getName().endsWith( ".zip" ) )[ 0 ];
  }
  // endregion
}
