// Stand-in for the host's converter of a transformation (TransMeta) to the engine's model: one
// operation per step (id = step name), a hop per enabled hop ("ERROR" when it leads to the step's
// error-handling target, else "NORMAL"), and the settings the engine reads: "TransMeta" (the .ktr
// XML), "TransMetaName" and "SubTransformations" (sub-transformations by path).
package org.pentaho.di.trans.ael.adapters;

import java.util.HashMap;
import java.util.Map;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.engine.api.model.Hop;
import org.pentaho.di.engine.model.Operation;
import org.pentaho.di.engine.model.Transformation;
import org.pentaho.di.trans.TransHopMeta;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;

public class TransMetaConverter {

  public static final String TRANS_META_CONF_KEY = "TransMeta";
  public static final String TRANS_META_NAME_CONF_KEY = "TransMetaName";
  public static final String SUB_TRANSFORMATIONS_KEY = "SubTransformations";

  public static Transformation convert( TransMeta transMeta ) throws KettleException {
    Transformation transformation = new Transformation( createTransformationId( transMeta ) );
    Map<String, Operation> operations = new HashMap<>();
    for ( StepMeta step : transMeta.getSteps() ) {
      operations.put( step.getName(), transformation.createOperation( step.getName() ) );
    }
    for ( TransHopMeta hop : transMeta.getTransHops() ) {
      if ( hop.isEnabled() ) {
        StepMeta from = hop.getFromStep();
        String type = from.isDoingErrorHandling() && hop.getToStep().equals( from.getErrorTargetStep() )
          ? Hop.TYPE_ERROR : Hop.TYPE_NORMAL;
        transformation.createHop( operations.get( from.getName() ), operations.get( hop.getToStep().getName() ),
          type );
      }
    }
    transformation.setConfig( TRANS_META_CONF_KEY, transMeta.getXML() );
    if ( transMeta.getName() != null ) {
      transformation.setConfig( TRANS_META_NAME_CONF_KEY, transMeta.getName() );
    }
    transformation.setConfig( SUB_TRANSFORMATIONS_KEY, new HashMap<String, Transformation>() );
    return transformation;
  }

  private static String createTransformationId( TransMeta transMeta ) {
    String filename = transMeta.getFilename();
    return filename != null ? filename : transMeta.getName();
  }
}
