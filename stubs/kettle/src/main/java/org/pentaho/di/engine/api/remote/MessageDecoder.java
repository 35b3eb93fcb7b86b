// Stand-in for the host's engine API: web socket decoder reading a Java-serialized Message; classes
// are resolved through the thread context class loader (the application's under spark-submit).
package org.pentaho.di.engine.api.remote;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.nio.ByteBuffer;

import javax.websocket.DecodeException;
import javax.websocket.Decoder;
import javax.websocket.EndpointConfig;

public class MessageDecoder implements Decoder.Binary<Message> {

  @Override public Message decode( ByteBuffer buffer ) throws DecodeException {
    byte[] bytes = new byte[ buffer.remaining() ];
    buffer.get( bytes );
    try ( ObjectInputStream in = new ContextObjectInputStream( new ByteArrayInputStream( bytes ) ) ) {
      return (Message) in.readObject();
    } catch ( IOException | ClassNotFoundException | ClassCastException e ) {
      throw new DecodeException( ByteBuffer.wrap( bytes ), e.getMessage(), e );
    }
  }

  @Override public boolean willDecode( ByteBuffer buffer ) {
    return buffer != null && buffer.hasRemaining();
  }

  @Override public void init( EndpointConfig config ) {
  }

  @Override public void destroy() {
  }

  private static class ContextObjectInputStream extends ObjectInputStream {
    ContextObjectInputStream( InputStream in ) throws IOException {
      super( in );
    }

    @Override protected Class<?> resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException {
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      if ( loader != null ) {
        try {
          return Class.forName( desc.getName(), false, loader );
        } catch ( ClassNotFoundException e ) {
          // fall back to the default resolution below
        }
      }
      return super.resolveClass( desc );
    }
  }
}
