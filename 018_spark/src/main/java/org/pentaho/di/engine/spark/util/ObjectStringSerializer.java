/*
 * Converts Serializable objects to Base64 text using Java serialization, and back again. This lets
 * objects travel as plain strings. Deserialization resolves classes through a given class loader,
 * or the thread's context class loader by default. Failures in both directions surface as
 * SparkEngineException.
 */
package org.pentaho.di.engine.spark.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;

import org.apache.commons.io.input.ClassLoaderObjectInputStream;
import org.pentaho.di.engine.spark.api.SparkEngineException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper to simplifying method chains like {@code Base64.encodeBase64String(SerializationUtils.serialize(obj)));}
 */
public class ObjectStringSerializer {
  private static final Logger log = LoggerFactory.getLogger( ObjectStringSerializer.class );

  /**
   * Deserializes from a base64 string
   */
  public static <T extends Serializable> T deser( String s, ClassLoader classLoader ) {
    try ( ByteArrayInputStream is = new ByteArrayInputStream( Base64.getDecoder().decode( s ) ) ) {
      // ClassLoaderObjectInputStream resolves each class in the stream through classLoader. The
      // cast to T is unchecked, so a type mismatch shows up only at the caller.
      return (T) new ClassLoaderObjectInputStream( classLoader, is ).readObject();
    } catch ( IOException | ClassNotFoundException e ) {
      log.error( "Failed to deserialize.", e );
      throw new SparkEngineException( "Failed to deserialize.", e );
    }
  }

  /**
   * Deserialize with {@code Thread.currentThread().getContextClassLoader()} class loader
   */
  public static <T extends Serializable> T deser( String s ) {
    // Uses the loader current on the calling thread, which matters when the classes come from a
    // plugin or job loader rather than this class's own.
    return deser( s, Thread.currentThread().getContextClassLoader() );
  }

  /**
   * Serializes into a base 64 string
   */
  public static <T extends Serializable> String ser( T t ) {
    try ( ByteArrayOutputStream os = new ByteArrayOutputStream();
          ObjectOutputStream oo = new ObjectOutputStream( os ) ) {
      oo.writeObject( t );
      return Base64.getEncoder().encodeToString( os.toByteArray() );
    } catch ( IOException e ) {
      // Only the error message needs this null check; the class name comes from the object being
      // written.
      String clazzName = t == null ? "(null)" : t.getClass().getCanonicalName();
      throw new SparkEngineException( "Failed to serialize: " + clazzName, e );
    }
  }
}
