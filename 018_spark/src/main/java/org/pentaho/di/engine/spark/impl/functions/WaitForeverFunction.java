/*
 * Blocks the caller forever on each row and has no settings: getConfig gives an empty map and
 * setConfig ignores its arguments.
 */
package org.pentaho.di.engine.spark.impl.functions;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.pentaho.di.engine.api.model.Row;
import org.pentaho.di.engine.spark.spi.ConfigurableFunction;

public class WaitForeverFunction extends ConfigurableFunction<Row, Boolean> {

  @Override public Boolean call( Row v1 ) throws Exception {
    // Nothing counts this latch down, so await ends only by throwing InterruptedException.
    new CountDownLatch( 1 ).await();
    return false;
  }

  @Override public Map<String, Serializable> getConfig() {
    return Collections.emptyMap();
  }

  public void setConfig( String key, Serializable value ) {

  }
}
