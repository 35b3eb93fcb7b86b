// Stand-in for the host's engine API: web socket encoder writing a Message as Java serialization.
package org.pentaho.di.engine.api.remote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;

import javax.websocket.EncodeException;
import javax.websocket.Encoder;
import javax.websocket.EndpointConfig;

public class MessageEncoder implements Encoder.Binary<Message> {

  @Override public ByteBuffer encode( Message message ) throws EncodeException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try ( ObjectOutputStream out = new ObjectOutputStream( bytes ) ) {
      out.writeObject( message );
    } catch ( IOException e ) {
      throw new EncodeException( message, e.getMessage(), e );
    }
    return ByteBuffer.wrap( bytes.toByteArray() );
  }

  @Override public void init( EndpointConfig config ) {
  }

  @Override public void destroy() {
  }
}
