// Stand-in for the host's engine API: an element carrying serializable settings by name.
package org.pentaho.di.engine.api;

import java.io.Serializable;
import java.util.Map;
import java.util.Optional;

public interface HasConfig extends Serializable {

  Map<String, Serializable> getConfig();

  void setConfig( String key, Serializable value );

  default Optional<Serializable> getConfig( String key ) {
    return Optional.ofNullable( getConfig() ).map( config -> config.get( key ) );
  }

  default void setConfig( Map<String, ? extends Serializable> config ) {
    config.forEach( this::setConfig );
  }
}
