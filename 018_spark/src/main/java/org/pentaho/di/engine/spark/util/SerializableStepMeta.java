/*
 * Makes a StepMeta survive Java serialization. The step itself is held transient and is written as
 * Kettle XML. If the step has a parent transformation, the stream carries the whole transformation
 * XML, the step name and a snapshot of the variables, and on reading the step is found again by
 * name in a newly parsed TransMeta. Otherwise only the step's own XML is written. The log level
 * captured at construction is applied to the rebuilt transformation.
 */
package org.pentaho.di.engine.spark.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Objects;
import java.util.stream.Collectors;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.logging.DefaultLogLevel;
import org.pentaho.di.core.logging.LogLevel;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.engine.spark.SystemManager;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SerializableStepMeta implements Serializable {

  private static final long serialVersionUID = -922354736776016008L;
  /**
   * Captured from DefaultLogLevel when the wrapper is built. It is serialized normally, so the
   * reading JVM gets the sender's level.
   */
  private final LogLevel logLevel;
  private transient StepMeta stepMeta;

  public SerializableStepMeta( StepMeta stepMeta ) {
    this.stepMeta = Objects.requireNonNull( stepMeta );
    this.logLevel = DefaultLogLevel.getLogLevel();
  }

  public StepMeta getStepMeta() {
    return stepMeta;
  }

  /**
   * The write order must match readObject exactly: default fields, then one XML string, then the
   * step name and the environment only in the transformation case.
   */
  private void writeObject( ObjectOutputStream oos ) throws IOException {
    oos.defaultWriteObject();
    try {
      TransMeta transMeta = stepMeta.getParentTransMeta();
      if ( transMeta == null ) {
        oos.writeObject( stepMeta.getXML() );
      } else {
        // write the transformation XML, the step name and the variables
        oos.writeObject( transMeta.getXML() );
        oos.writeObject( stepMeta.getName() );
        oos.writeObject( StepEnvironment.create( transMeta ) );
      }
    } catch ( KettleException e ) {
      throw new IOException( e );
    }
  }

  private void readObject( final ObjectInputStream ois ) throws ClassNotFoundException, IOException {
    ois.defaultReadObject();
    // Runs before any XML is turned into metadata on the receiving side.
    SystemManager.getInstance().initializeOnce();
    try {
      Document doc = XMLHandler.loadXMLString( (String) ois.readObject() );
      // The root of the first XML string decides the layout. A transformation root means the step
      // name and the environment follow in the stream.
      Node node = XMLHandler.getSubNode( doc, "transformation" ); // try to get transMeta
      if ( node != null ) { // get step from transMeta
        final String stepName = (String) ois.readObject();
        StepEnvironment stepEnvironment = (StepEnvironment) ois.readObject();
        final TransMeta transMeta = new TransMeta( node, null );
        transMeta.setLogLevel( logLevel );
        // Variable values from the sending side override those the parsed transformation set up.
        stepEnvironment.forEach( transMeta::setVariable );
        // If no step has the written name, requireNonNull throws a NullPointerException rather
        // than leaving stepMeta null.
        this.stepMeta = Objects.requireNonNull( transMeta.findStep( stepName ) );
      } else {
        node = XMLHandler.getSubNode( doc, "step" );
        if ( node == null ) {
          throw new IOException( "Unable to read stepMeta" );
        }
        // A lone step is rebuilt with no shared databases and no metastore.
        this.stepMeta = new StepMeta( node, Collections.emptyList(), (IMetaStore) null );
      }
    } catch ( KettleException e ) {
      throw new IOException( e );
    }
  }

  private static class StepEnvironment extends HashMap<String, String> {
    private static final long serialVersionUID = 2751163280635171330L;

    static StepEnvironment create( VariableSpace variables ) {
      // Maps each listed variable name to its current value. The merge function keeps the later
      // value if a name repeats. As a HashMap subclass the snapshot is itself serializable.
      return Arrays.stream( variables.listVariables() )
              .collect( Collectors.toMap( s -> s, variables::getVariable, ( l, r ) -> r, StepEnvironment::new ) );
    }
  }

}
