/*
 * A row predicate that never lets a row through: call blocks the calling thread indefinitely, and
 * the configuration is always empty.
 */
package org.pentaho.di.engine.spark.impl.functions;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.pentaho.di.engine.api.model.Row;
import org.pentaho.di.engine.spark.spi.ConfigurableFunction;

public class WaitForeverFunction extends ConfigurableFunction<Row, Boolean> {
  @Override public Boolean call( Row row ) throws Exception {
    // Nothing counts this latch down, so await ends only by throwing InterruptedException.
    final CountDownLatch latch = new CountDownLatch( 1 );
    latch.await();
    return false; //never passes, but blocks.
  }

  @Override public Map<String, Serializable> getConfig() {
    return Collections.emptyMap();
  }

  /**
   * No settings are kept, so every key is ignored.
   */
  @Override public void setConfig( String key, Serializable value ) {

  }
}
