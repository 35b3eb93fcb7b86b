/*
 * Rebuilds and queries Kettle transformation metadata for the Spark engine. It parses the
 * transformation XML held in a Transformation's config into a TransMeta, finds steps by exact
 * name, and reads the row layouts a step emits or receives. Checked Kettle exceptions are rethrown
 * as unchecked ones. getFromMeta reads a named field by reflection from a step meta's class or its
 * direct superclass.
 */
package org.pentaho.di.engine.spark.util;

import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.pentaho.di.core.exception.KettleMissingPluginsException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.engine.api.model.Transformation;
import org.pentaho.di.engine.spark.api.SparkEngineException;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class MetaHelper {

  public static TransMeta getTransMeta( Transformation trans ) {
    // The config entry must hold the transformation XML as a String; any other type fails this
    // cast.
    String transMetaXml = (String) trans.getConfig().get( "TransMeta" );
    try {
      return new TransMeta(getNode( transMetaXml, "transformation" ), null );
    } catch ( KettleXMLException | KettleMissingPluginsException e ) {
      // can't recover
      throw new RuntimeException( e );
    }
  }

  public static Node getNode( String xml, String id ) {
    try {
      Document doc = XMLHandler.loadXMLString( xml );
      // Returns the top-level child element named id, or null when the document has none.
      return XMLHandler.getSubNode( doc, id );
    } catch ( KettleXMLException e ) {
      // can't recover
      throw new RuntimeException( e );
    }
  }

  public static StepMeta getStepMeta( String id, TransMeta transMeta ) {
    // Matching is by exact step name. If names are duplicated, the first step in the list wins. If
    // nothing matches, a RuntimeException is thrown.
    return transMeta.getSteps().stream()
      .filter( s -> s.getName().equals( id ) )
      .findFirst()
      .orElseThrow( () -> new RuntimeException( "Couldn't find corresponding input step " + id ) );
  }

  public static RowMetaInterface getRowMeta( TransMeta transMeta, String stepName ) {
    try {
      // This is the layout of rows the named step emits. getPrevStepFields gives the layout of
      // rows arriving at it.
      return transMeta.getStepFields( stepName );
    } catch ( KettleStepException e ) {
      throw new RuntimeException( e );
    }
  }

  public static RowMetaInterface getRowMeta( StepMeta stepMeta ) {
    try {
      // Needs a parent TransMeta on the step. Failures become a SparkEngineException whose message
      // carries only the step name.
      return stepMeta.getParentTransMeta().getStepFields( stepMeta );
    } catch ( KettleStepException e ) {
      throw new SparkEngineException( "Failed to get step fields for " + stepMeta.getName() );
    }
  }

  public static RowMetaInterface getPrevStepFields( TransMeta transMeta, String stepName ) {
    try {
      return transMeta.getPrevStepFields( stepName );
    } catch ( KettleStepException e ) {
      throw new RuntimeException( e );
    }
  }


  /**
   * Returns the step's StepMetaInterface cast to clazz. A null stepMeta, a null interface or an
   * interface of another class all end in IllegalArgumentException, with the step name and type id
   * in the message (both null when stepMeta is null). In MessageFormat, the doubled quote is how a
   * literal apostrophe is written.
   */
  public static <T extends StepMetaInterface> T getTypedStepMeta( StepMeta stepMeta, Class<T> clazz ) {
    return Optional.ofNullable( stepMeta )
        .map( StepMeta::getStepMetaInterface )
        .filter( clazz::isInstance )
        .map( clazz::cast )
        .orElseThrow( () -> new IllegalArgumentException( MessageFormat.format( "Couldn''t find corresponding input "
            + "step {0} [{1}]", stepMeta == null ? null : stepMeta.getName(),
            stepMeta == null ? null : stepMeta.getTypeId() ) ) );
  }

  @Deprecated
  public static <T> T getFromMeta( StepMetaInterface meta, String metaInjectPropName ) {

    // Fields declared on the meta's own class come before those of its immediate superclass;
    // further ancestors are not searched. Fields holding null are skipped, so a null subclass
    // field lets a same-named superclass field win. The result is null when no field matches.
    return Stream.concat( Arrays.stream( meta.getClass().getDeclaredFields() ),
        Arrays.stream( meta.getClass().getSuperclass().getDeclaredFields() ) )
        .filter( f -> metaInjectPropName.equals( f.getName() ) )
        .map( f -> MetaHelper.<T>fieldVal( meta, f ) )
        .filter( Objects::nonNull )
        .findFirst()
        .orElse( null );
  }

  private static <T> T fieldVal( Object o, Field f ) {
    try {
      // Makes private fields readable. The cast to T is unchecked, so a wrong T fails only where
      // the caller uses the value.
      f.setAccessible( true );
      return (T) f.get( o );
    } catch ( IllegalAccessException e ) {
      throw new SparkEngineException( e );
    }
  }
}
