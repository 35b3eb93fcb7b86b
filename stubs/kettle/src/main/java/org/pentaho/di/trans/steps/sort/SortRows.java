// Stand-in for the host's built-in sort rows step: reads all rows, then sends them on ordered by the
// sort keys (per key ascending or descending, strings case-sensitive or not; nulls first).
package org.pentaho.di.trans.steps.sort;

import java.util.Comparator;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleValueException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class SortRows extends BaseStep implements StepInterface {

  public SortRows( StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta,
                   Trans trans ) {
    super( stepMeta, stepDataInterface, copyNr, transMeta, trans );
  }

  public boolean processRow( StepMetaInterface smi, StepDataInterface sdi ) throws KettleException {
    SortRowsMeta meta = (SortRowsMeta) smi;
    SortRowsData data = (SortRowsData) sdi;
    Object[] row = getRow();
    if ( row != null ) {
      // Each row stays in memory until the input ends, unlike the host's sort step, which writes
      // sorted chunks to temporary files once its sort size is reached.
      data.buffer.add( row );
      return true;
    }
    RowMetaInterface rowMeta = getInputRowMeta();
    if ( rowMeta != null ) {
      data.buffer.sort( comparator( meta, rowMeta ) );
      for ( Object[] r : data.buffer ) {
        putRow( rowMeta, r );
      }
    }
    data.buffer.clear();
    setOutputDone();
    return false;
  }

  private static Comparator<Object[]> comparator( SortRowsMeta meta, RowMetaInterface rowMeta ) throws KettleException {
    int n = meta.getFieldName().length;
    int[] index = new int[ n ];
    for ( int i = 0; i < n; i++ ) {
      index[ i ] = rowMeta.indexOfValue( meta.getFieldName()[ i ] );
      if ( index[ i ] < 0 ) {
        throw new KettleException( "Sort field [" + meta.getFieldName()[ i ] + "] is not in the input" );
      }
    }
    return ( a, b ) -> {
      for ( int i = 0; i < n; i++ ) {
        ValueMetaInterface v = rowMeta.getValueMeta( index[ i ] );
        Object x = a[ index[ i ] ];
        Object y = b[ index[ i ] ];
        if ( v.isString() && !meta.getCaseSensitive()[ i ] ) {
          x = x == null ? null : x.toString().toUpperCase();
          y = y == null ? null : y.toString().toUpperCase();
        }
        try {
          int c = v.compare( x, y );
          if ( c != 0 ) {
            return meta.getAscending()[ i ] ? c : -c;
          }
        } catch ( KettleValueException e ) {
          throw new IllegalArgumentException( e.getMessage(), e );
        }
      }
      return 0;
    };
  }
}
