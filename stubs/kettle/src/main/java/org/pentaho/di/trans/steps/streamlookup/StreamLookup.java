// Stand-in for the ETL host's stream lookup step: its first processRow reads every row of the lookup step
// (info stream) into a table keyed by the lookup key fields; then each main-stream row gets the values of the
// matching lookup row appended, or the defaults when none matches.
package org.pentaho.di.trans.steps.streamlookup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.pentaho.di.core.RowSet;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.row.RowDataUtil;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaString;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class StreamLookup extends BaseStep implements StepInterface {

  public StreamLookup( StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta,
                       Trans trans ) {
    super( stepMeta, stepDataInterface, copyNr, transMeta, trans );
  }

  public boolean init( StepMetaInterface smi, StepDataInterface sdi ) {
    ( (StreamLookupData) sdi ).readLookupValues = true;
    return super.init( smi, sdi );
  }

  public boolean processRow( StepMetaInterface smi, StepDataInterface sdi ) throws KettleException {
    StreamLookupMeta meta = (StreamLookupMeta) smi;
    StreamLookupData data = (StreamLookupData) sdi;
    if ( data.readLookupValues ) {
      data.readLookupValues = false;
      return readLookupValues( meta, data );
    }
    Object[] r = getRow();
    if ( r == null ) {
      setOutputDone();
      return false;
    }
    RowMetaInterface inputRowMeta = getInputRowMeta();
    if ( first ) {
      first = false;
      data.outputRowMeta = inputRowMeta.clone();
      String lookupStep = meta.getStepIOMeta().getInfoStreams().get( 0 ).getStepname();
      meta.getFields( data.outputRowMeta, getStepname(),
        new RowMetaInterface[] { getTransMeta().getStepFields( lookupStep ) }, null, this, repository, metaStore );
      data.keynrs = indexes( inputRowMeta, meta.getKeystream() );
      data.defaults = new Object[ meta.getValue().length ];
      for ( int i = 0; i < data.defaults.length; i++ ) {
        String def = meta.getValueDefault()[ i ];
        data.defaults[ i ] = def == null ? null : data.outputRowMeta.getValueMeta( inputRowMeta.size() + i )
          .convertDataFromString( def, new ValueMetaString( "default" ), null, null, ValueMetaInterface.TRIM_TYPE_NONE );
      }
    }
    // Every lookup here is a HashMap get on the raw key values. The host step also offers
    // memory-preserving, sorted-list and integer-pair storage for the lookup rows, none of which
    // this stub reads or uses.
    Object[] found = data.look.get( key( r, data.keynrs ) );
    Object[] out = RowDataUtil.addRowData( RowDataUtil.createResizedCopy( r, data.outputRowMeta.size() ),
      inputRowMeta.size(), found != null ? found : data.defaults );
    putRow( data.outputRowMeta, out );
    return true;
  }

  /** Reads all rows of the lookup step into the lookup table; false when the step has no such input. */
  private boolean readLookupValues( StreamLookupMeta meta, StreamLookupData data ) throws KettleException {
    String lookupStep = meta.getStepIOMeta().getInfoStreams().get( 0 ).getStepname();
    RowSet rowSet = null;
    for ( RowSet rs : getInputRowSets() ) {
      if ( rs.getOriginStepName().equalsIgnoreCase( lookupStep ) ) {
        rowSet = rs;
      }
    }
    if ( rowSet != null ) {
      // the main input is read by getRow, the lookup rows only here
      getInputRowSets().remove( rowSet );
    } else if ( getTrans() != null ) {
      for ( RowSet rs : getTrans().rowsets ) {
        if ( rs.getOriginStepName().equalsIgnoreCase( lookupStep )
          && rs.getDestinationStepName().equalsIgnoreCase( getStepname() ) ) {
          rowSet = rs;
        }
      }
    }
    if ( rowSet == null ) {
      logError( "No rows come from the lookup step '" + lookupStep + "'" );
      return false;
    }
    RowMetaInterface lookupMeta = getTransMeta().getStepFields( lookupStep );
    int[] keynrs = indexes( lookupMeta, meta.getKeylookup() );
    int[] valuenrs = indexes( lookupMeta, meta.getValue() );
    while ( !isStopped() ) {
      boolean done = rowSet.isDone();
      Object[] row = rowSet.getRowWait( done ? 0 : 20, TimeUnit.MILLISECONDS );
      if ( row == null ) {
        if ( done ) {
          break;
        }
        continue;
      }
      Object[] values = new Object[ valuenrs.length ];
      for ( int i = 0; i < valuenrs.length; i++ ) {
        values[ i ] = row[ valuenrs[ i ] ];
      }
      data.look.put( key( row, keynrs ), values );
    }
    return true;
  }

  private static int[] indexes( RowMetaInterface rowMeta, String[] fields ) throws KettleException {
    int[] nrs = new int[ fields.length ];
    for ( int i = 0; i < fields.length; i++ ) {
      nrs[ i ] = rowMeta.indexOfValue( fields[ i ] );
      if ( nrs[ i ] < 0 ) {
        throw new KettleException( "Field '" + fields[ i ] + "' is not in the rows of the stream lookup" );
      }
    }
    return nrs;
  }

  private static List<Object> key( Object[] row, int[] keynrs ) {
    List<Object> key = new ArrayList<>( keynrs.length );
    for ( int nr : keynrs ) {
      key.add( row[ nr ] );
    }
    return key;
  }
}
