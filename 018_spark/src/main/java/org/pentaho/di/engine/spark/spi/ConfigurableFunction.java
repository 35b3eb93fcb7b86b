/*
 * Base class for Spark functions whose state crosses serialization as a configuration map instead
 * of as ordinary fields. writeObject writes the default fields and then an immutable copy of
 * getConfig(), and readObject reads that map back and hands it to setConfig, so subclasses can
 * keep their real state in transient fields. Each instance also holds a log channel that is
 * created lazily and rebuilt empty after deserialization.
 */
package org.pentaho.di.engine.spark.spi;

import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.spark.api.java.function.Function;
import org.pentaho.di.core.logging.KettleLogStore;
import org.pentaho.di.core.logging.LogChannelInterface;
import org.pentaho.di.core.logging.LogChannelInterfaceFactory;
import org.pentaho.di.engine.api.HasConfig;

public abstract class ConfigurableFunction<T, R> implements Function<T, R>, HasConfig {
  private static final long serialVersionUID = 2377705268993509667L;
  /**
   * Shared by all instances; each channel it creates is named after the instance's runtime
   * subclass.
   */
  static LogChannelInterfaceFactory logChannelFactory = KettleLogStore.getLogChannelInterfaceFactory();
  private transient AtomicReference<LogChannelInterface> logChannelRef = new AtomicReference<>();

  protected LogChannelInterface getLogChannel() {
    // The first call stores a new channel in the reference, and later calls return that stored
    // channel.
    return logChannelRef
      .updateAndGet( logChannel ->
        Optional.ofNullable( logChannel )
          .orElseGet( () -> logChannelFactory.create( getClass() ) )
      );
  }

  public final RegisteredFunction<T, R> asRegisteredFunction( String pluginId ) {
    return new RegisteredFunction<>( pluginId, this );
  }


  private void writeObject( ObjectOutputStream oos ) throws IOException {
    oos.defaultWriteObject();
    oos.writeObject( ImmutableMap.copyOf( getConfig() ) );
  }

  private void readObject( ObjectInputStream ois ) throws ClassNotFoundException, IOException {
    ois.defaultReadObject();
    // After deserialization a transient field is null and its initializer does not run, so without
    // this line getLogChannel would dereference null.
    logChannelRef = new AtomicReference<>();
    setConfig( (ImmutableMap<String, Serializable>) ois.readObject() );
  }
}
