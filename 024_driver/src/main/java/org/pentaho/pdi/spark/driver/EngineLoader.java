/*
 * Gets the "spark" engine from the SystemManager singleton and blocks until it has loaded.
 * Interruption, a load failure and a timeout are each rethrown as one unchecked error.
 */
package org.pentaho.pdi.spark.driver;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.pentaho.di.engine.api.Engine;
import org.pentaho.di.engine.spark.SystemManager;
import org.pentaho.di.i18n.BaseMessages;

public class EngineLoader {

  private static final Class<?> PKG = EngineLoader.class;
  /**
   * The number of seconds to wait on the engine future before it throws TimeoutException.
   */
  private static final long ENGINE_LOAD_TIMEOUT = 120;
  private static final String SPARK = "spark";
  private static final String FAILED_TO_LOAD_SPARK_ENGINE = "EngineLoader.FailedToLoadSparkEngine";

  public static Engine load() {
    try {
      return SystemManager.getInstance().loadEngine( SPARK ).get( ENGINE_LOAD_TIMEOUT, TimeUnit.SECONDS );
    } catch ( InterruptedException | ExecutionException | TimeoutException err ) {
      // All three failures give the same localized message, with the original exception kept as
      // the cause.
      throw new RuntimeException( BaseMessages.getString( PKG, FAILED_TO_LOAD_SPARK_ENGINE ), err );
    }
  }
}
