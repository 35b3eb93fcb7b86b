package org.pentaho.di.engine.spark.impl.accumulators;

import com.google.common.annotations.VisibleForTesting;

import java.io.Serializable;

import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.util.LongAccumulator;

/**
 * This Accumulator keeps track of the number of row
 * passed through an operation.
 */

public class MetricsAccumulator implements Serializable {

  private static final long serialVersionUID = -7490938085270064651L;

  /**
   * This shared instance has every counter null, so every add call does nothing and every getter
   * returns -1.
   */
  private static final MetricsAccumulator EMPTY = new MetricsAccumulator();

  private LongAccumulator rowIn;
  private LongAccumulator rowOut;
  private LongAccumulator rowError;
  private LongAccumulator rowInflight;

  private String operationID;

  private boolean countRowIn = true;

  /**
   * private constructor for the EMPTY MetricsAccumulator
   */
  private MetricsAccumulator() {
    this.operationID = null;
    this.rowIn = null;
    this.rowOut = null;
    this.rowError = null;
    this.rowInflight = null;
  }

  /**
   * Creates and registers four separate long accumulators through the context: rows in, rows out,
   * rows in error and rows in flight.
   */
  public MetricsAccumulator( final JavaSparkContext javaSparkContext, final String operationID ) {
    this.operationID = operationID;
    rowIn = javaSparkContext.sc().longAccumulator();
    rowOut = javaSparkContext.sc().longAccumulator();
    rowError = javaSparkContext.sc().longAccumulator();
    rowInflight = javaSparkContext.sc().longAccumulator();
  }

  /**
   * Returns the shared EMPTY MetricsAccumulator
   *
   * @return the EMPTY MetricsAccumulator
   */
  public static MetricsAccumulator empty() {
    return MetricsAccumulator.EMPTY;
  }

  /**
   * Return true is this is the EMPTY MetricsAccumulator
   *
   * @return true is this is the EMPTY MetricsAccumulator
   */
  public boolean isEmpty() {
    // Only rowIn is tested, because the public constructor always sets all four counters together.
    return rowIn == null;
  }

  /**
   * Return the operation id tied to the accumulator
   *
   * @return the operation id
   */
  public String getOperationID() {
    return operationID;
  }

  /**
   * Increment the number of row passed in by 1
   */
  public void addRowIn() {
    // When counting of incoming rows is switched off, only the rows-in count is skipped; the other
    // counters keep counting.
    if ( countRowIn && !isEmpty() ) {
      rowIn.add( 1L );
    }
  }

  /**
   * Increment the number of row passed out by 1
   */
  public void addRowOut() {
    if ( !isEmpty() ) {
      rowOut.add( 1L );
    }
  }

  /**
   * Increment the number of row in error by 1
   */
  public void addRowError() {
    if ( !isEmpty() ) {
      rowError.add( 1L );
    }
  }

  /**
   * Increment the number of row currently in flight by 1
   */
  public void addRowInFlight() {
    if ( !isEmpty() ) {
      rowInflight.add( 1L );
    }
  }

  /**
   * Return the actual number of row processed
   *
   * @return the number of row processed by an operation
   */
  public long getRowIn() {
    // -1 marks the EMPTY instance, so it can be told apart from a real count of 0.
    return rowIn == null ? -1 : rowIn.value();
  }

  /**
   * Return the actual number of row produced
   *
   * @return the number of row produced by an operation
   */
  public long getRowOut() {
    return rowOut == null ? -1 : rowOut.value();
  }

  /**
   * Return the actual number of row in error
   *
   * @return the number of row in error
   */
  public long getRowError() {
    return rowError == null ? -1 : rowError.value();
  }

  /**
   * Return the number of row currently in flight by an operation
   *
   * @return the number of row currently in flight by an operation
   */
  public long getRowInFlight() {
    return rowInflight == null ? -1 : rowInflight.value();
  }

  /**
   * Set if rowIn is to be counted
   *
   * @param countRowIn true if row are to be counted
   */
  public void setCountRowIn( final boolean countRowIn ) {
    // The shared EMPTY instance ignores this call, so its flag always stays true.
    if ( !isEmpty() ) {
      this.countRowIn = countRowIn;
    }
  }

  /**
   * Return true if row in count are to be counted
   *
   * @return the value of countRowIn
   */
  public boolean countRowIn() {
    return this.countRowIn;
  }


  /**
   * Used for test
   *
   * @param nRows the number of rows out to set
   */
  @VisibleForTesting
  public void setRowOut( long nRows ) {
    if ( !isEmpty() ) {
      // setValue replaces the current count instead of adding to it.
      rowOut.setValue( nRows );
    }
  }
}
