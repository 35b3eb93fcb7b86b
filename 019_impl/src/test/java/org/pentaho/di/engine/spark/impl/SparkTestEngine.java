package org.pentaho.di.engine.spark.impl;

import java.util.concurrent.TimeUnit;

import org.apache.spark.SparkConf;
import org.apache.spark.SparkContext;
import org.pentaho.di.engine.api.Engine;
import org.pentaho.di.engine.spark.SystemManager;

/**
 * The engine plug-in "spark" as the program loads it, shared by the test classes of one JVM: Spark
 * starts slowly, and the program loads the engine once per JVM (its shutdown would end it for every
 * later class). Spark runs in local mode on 127.0.0.1, master from -Dspark.master (default local[6]:
 * each streaming run keeps task slots busy for good).
 */
public final class SparkTestEngine {

  private static Engine engine;

  private SparkTestEngine() {
  }

  public static synchronized Engine get() throws Exception {
    if ( engine == null ) {
      SparkContext.getOrCreate( new SparkConf().setMaster( System.getProperty( "spark.master", "local[6]" ) )
        .setAppName( "019-tests" ).set( "spark.driver.host", "127.0.0.1" ).set( "spark.driver.bindAddress", "127.0.0.1" )
        .set( "spark.ui.enabled", "false" ).set( "spark.sql.shuffle.partitions", "2" ) );
      engine = SystemManager.getInstance().loadEngine( "spark" ).get( 120, TimeUnit.SECONDS );
    }
    return engine;
  }
}
