/*
 * Sets up a websocket client endpoint that encodes outgoing messages with MessageEncoder and
 * decodes incoming ones with MessageDecoder. It asks for no subprotocols, extensions or user
 * properties, and each getter builds a new object on every call.
 */
package org.pentaho.pdi.spark.driver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.Decoder;
import javax.websocket.Encoder;
import javax.websocket.Extension;

import org.pentaho.di.engine.api.remote.MessageDecoder;
import org.pentaho.di.engine.api.remote.MessageEncoder;

public class SparkClientConfig implements ClientEndpointConfig {
  @Override public List<String> getPreferredSubprotocols() {
    return new ArrayList<>();
  }

  @Override public List<Extension> getExtensions() {
    return new ArrayList<>();
  }

  @Override public Configurator getConfigurator() {
    // A default Configurator leaves handshake requests and responses unchanged.
    return new Configurator();
  }

  @Override public List<Class<? extends Encoder>> getEncoders() {
    return Arrays.asList( MessageEncoder.class );
  }

  @Override public List<Class<? extends Decoder>> getDecoders() {
    return Arrays.asList( MessageDecoder.class );
  }

  @Override public Map<String, Object> getUserProperties() {
    return new HashMap<>();
  }
}
