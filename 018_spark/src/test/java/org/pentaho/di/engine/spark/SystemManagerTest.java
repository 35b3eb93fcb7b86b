/*
 * Starts the host environment first and registers a factory for engine "spark" whose resolver
 * returns null for every operation. It then checks that SystemManager.loadEngine yields an engine
 * with id "spark". The get fails with a timeout if the engine future does not complete within 10
 * seconds.
 */
package org.pentaho.di.engine.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.pentaho.di.core.KettleEnvironment;
import org.pentaho.di.core.plugins.EnginePluginType;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.engine.api.Engine;
import org.pentaho.di.engine.spark.impl.SparkEngine;

/**
 * Loading the engine plug-in "spark" in a program that started the host environment itself.
 */
class SystemManagerTest {

  @Test void loadsTheEngineWhenTheEnvironmentIsAlreadyUp() throws Exception {
    KettleEnvironment.init();
    PluginRegistry.getInstance().addClassFactory( EnginePluginType.class, Engine.class, "spark",
      () -> new SparkEngine( Executors.newCachedThreadPool(), ( operation, trans, stepMeta, spark, context ) -> null ) );
    assertEquals( "spark", new SystemManager().loadEngine( "spark" ).get( 10, TimeUnit.SECONDS ).getId() );
  }
}
