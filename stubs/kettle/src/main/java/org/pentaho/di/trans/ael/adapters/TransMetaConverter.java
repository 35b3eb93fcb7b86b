// Stand-in for the host's converter of a transformation (TransMeta) to the engine's model: one
// operation per step (id = step name), a hop per enabled hop ("ERROR" when it leads to the step's
// error-handling target, else "NORMAL"), and the settings the engine reads: "TransMeta" (the .ktr
// XML), "TransMetaName" and "SubTransformations" (the sub-transformations of transformation
// executors and streaming steps, by path).
package org.pentaho.di.trans.ael.adapters;

import java.util.HashMap;
import java.util.Map;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.variables.Variables;
import org.pentaho.di.engine.api.model.Hop;
import org.pentaho.di.engine.model.Operation;
import org.pentaho.di.engine.model.Transformation;
import org.pentaho.di.trans.TransHopMeta;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.transexecutor.TransExecutorMeta;
import org.pentaho.di.trans.streaming.common.BaseStreamStepMeta;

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
    HashMap<String, Transformation> subTransformations = new HashMap<String, Transformation>();
    for ( StepMeta step : transMeta.getSteps() ) {
      if ( step.getStepMetaInterface() instanceof TransExecutorMeta ) {
        TransExecutorMeta meta = (TransExecutorMeta) step.getStepMetaInterface();
        addSubTransformation( transMeta, meta.getFileName() != null ? meta.getFileName()
          : meta.getDirectoryPath() + "/" + meta.getTransName(), subTransformations );
      } else if ( step.getStepMetaInterface() instanceof BaseStreamStepMeta ) {
        addSubTransformation( transMeta, ( (BaseStreamStepMeta) step.getStepMetaInterface() ).getTransformationPath(),
          subTransformations );
      }
    }
    transformation.setConfig( SUB_TRANSFORMATIONS_KEY, subTransformations );
    return transformation;
  }

  /**
   * Reads a step's sub-transformation and keeps it under the path the engine asks for (the step's
   * path, variables substituted) and under that path with the calling transformation's own folder
   * and name variables filled in.
   */
  private static void addSubTransformation( TransMeta transMeta, String rawPath,
                                            Map<String, Transformation> subTransformations ) throws KettleException {
    String path = transMeta.environmentSubstitute( rawPath );
    Variables space = new Variables();
    space.copyVariablesFrom( transMeta );
    transMeta.setInternalKettleVariables( space );
    String file = space.environmentSubstitute( path );
    Transformation sub = convert( new TransMeta( file ) );
    subTransformations.put( path, sub );
    subTransformations.put( file, sub );
  }

  private static String createTransformationId( TransMeta transMeta ) {
    String filename = transMeta.getFilename();
    return filename != null ? filename : transMeta.getName();
  }
}
