/*
 * Shared front for logging at five levels: each public method picks a LogLevel and forwards the
 * message, plus an optional throwable, to create, which each subclass implements to decide where
 * the entry goes. Overloads without a throwable pass Optional.empty().
 */
package org.pentaho.di.engine.spark.impl.logger;

import java.io.Serializable;
import java.util.Optional;

import org.pentaho.di.engine.api.reporting.LogLevel;

/**
 * Base logger that can be extended in order to build various types of logging. It is serializable, as an
 * implementation may need to get serialized by spark.
 */
public abstract class AbstractLogger implements Serializable {

  public void basic( String message ) {
    create( LogLevel.BASIC, message, Optional.empty() );
  }

  public void basic( String message, Throwable throwable ) {
    // Optional.of throws NullPointerException when the throwable is null, so callers without one
    // must use the single-argument overload.
    create( LogLevel.BASIC, message, Optional.of( throwable ) );
  }

  public void error( String message ) {
    create( LogLevel.ERROR, message, Optional.empty() );
  }

  public void error( String message, Throwable throwable ) {
    create( LogLevel.ERROR, message, Optional.of( throwable ) );
  }

  public void minimal( String message ) {
    create( LogLevel.MINIMAL, message, Optional.empty() );
  }

  public void minimal( String message, Throwable throwable ) {
    create( LogLevel.MINIMAL, message, Optional.of( throwable ) );
  }

  public void detailed( String message ) {
    create( LogLevel.DETAILED, message, Optional.empty() );
  }

  public void detailed( String message, Throwable throwable ) {
    create( LogLevel.DETAILED, message, Optional.of( throwable ) );
  }

  public void debug( String message ) {
    create( LogLevel.DEBUG, message, Optional.empty() );
  }

  public void debug( String message, Throwable throwable ) {
    create( LogLevel.DEBUG, message, Optional.of( throwable ) );
  }

  /**
   * Package-private, so only subclasses in this package can implement it or be called through it.
   */
  abstract void create( LogLevel logLevel, String message, Optional<Throwable> throwableOptional );
}
