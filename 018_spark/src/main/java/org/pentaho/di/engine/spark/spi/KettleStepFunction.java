/*
 * Runs one Kettle step over a Spark partition. call builds and initializes the step from stepMeta,
 * attaches a RowIterator that feeds the partition's rows to the step and collects the step's
 * output in a queue, and returns a lazy iterator that runs processRow only while that queue is
 * empty. The step is disposed and its log accumulators removed once, either when the output runs
 * out or when processing throws. stepMeta, the metrics accumulator and both loggers are transient
 * and travel through getConfig and setConfig under fixed keys.
 */
package org.pentaho.di.engine.spark.spi;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.IntStream;

import org.apache.spark.api.java.function.FlatMapFunction;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.engine.api.model.Row;
import org.pentaho.di.engine.spark.impl.accumulators.MetricsAccumulator;
import org.pentaho.di.engine.spark.impl.listeners.LoggingToAccumAdapter;
import org.pentaho.di.engine.spark.impl.logger.FunctionLogger;
import org.pentaho.di.engine.spark.util.MetaHelper;
import org.pentaho.di.engine.spark.util.SerializableStepMeta;
import org.pentaho.di.engine.spark.util.Util;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.RowHandler;
import org.pentaho.di.trans.step.StepMeta;

public class KettleStepFunction extends ConfigurableFunction<Iterator<Row>, Iterator<Row>>
  implements FlatMapFunction<Iterator<Row>, Row> {

  private static final long serialVersionUID = 7177117844030482527L;
  protected transient StepMeta stepMeta;
  protected transient MetricsAccumulator metricsAccumulator = null;
  protected transient FunctionLogger transLogger = FunctionLogger.empty();
  protected transient FunctionLogger operationLogger = FunctionLogger.empty();

  public KettleStepFunction() {
  }

  public KettleStepFunction( StepMeta stepMeta ) {
    this();
    this.stepMeta = stepMeta;
  }

  public StepMeta getStepMeta() {
    return stepMeta;
  }
  public void setStepMeta( StepMeta stepMeta ) {
    this.stepMeta = stepMeta;
  }

  /**
   * Returning null makes call take the input row meta from the fields of the previous step; a
   * subclass can return a step name to read the meta from that step instead.
   */
  protected String getInputRowMetaFromStep() {
    return null;
  }

  public Iterator<Row> call( Iterator<Row> input ) {
    Objects.requireNonNull( stepMeta, "Missing stepMeta" );

    LoggingToAccumAdapter logAdapter =
      Util.setLogAccumulators( stepMeta.getName(), this.transLogger, this.operationLogger );

    BaseStep step = createStep();
    PeekingIterator<? extends Row> lookAheadInput = Iterators.peekingIterator( input );
    // The input row meta is set only when the partition holds at least one row, so an empty
    // partition, or runOnDriver, leaves the step without one.
    if ( lookAheadInput.hasNext() ) {
      step.setInputRowMeta( getInputRowMetaFromStep() == null ? MetaHelper.getPrevStepFields( stepMeta.getParentTransMeta(), stepMeta.getName() )
          : MetaHelper.getRowMeta( stepMeta.getParentTransMeta(), getInputRowMetaFromStep() ) );
    }
    final Queue<KettleRow> outputQueue = new LinkedList<>();
    // The handler and the returned iterator share outputQueue: the step's putRow fills it and next
    // drains it.
    step.setRowHandler( new RowIterator( lookAheadInput, outputQueue ) );
    this.operationLogger.basic( "KettleStepFunction has initialized for processing" );
    return new Iterator<Row>() {
      private boolean continueProcessing = true;
      /**
       * Makes sure dispose and log cleanup run at most once, even if hasNext is called again after
       * the output is exhausted or a step failed.
       */
      private final AtomicBoolean disposed = new AtomicBoolean();
      @Override public boolean hasNext() {
        try {
          // Rows are produced only here, so next must follow a hasNext that returned true;
          // otherwise LinkedList.remove throws NoSuchElementException on an empty queue.
          while ( outputQueue.isEmpty() && continueProcessing ) {
            continueProcessing = processRow( step );
          }
        } catch ( RuntimeException e ) {
          // On failure the step is still disposed and the accumulators removed before the
          // exception is passed on.
          if ( disposed.compareAndSet( false, true ) ) {
            dispose( step );
            Util.removeLogAccumulatores( logAdapter );
          }
          throw e;
        }
        // An empty queue after the loop means processing has stopped, so this is the normal
        // completion path.
        if ( outputQueue.isEmpty() && disposed.compareAndSet( false, true ) ) {
          dispose( step );
          operationLogger.basic( "KettleStepFunction has completed" );
          Util.removeLogAccumulatores( logAdapter );
        }
        return !outputQueue.isEmpty();
      }

      @Override public KettleRow next() {
        return outputQueue.remove();
      }
    };
  }

  protected BaseStep createStep() {
    // The step is initialized before it is returned, so it is ready for processRow without a
    // further call.
    BaseStep step = Util.getTypedStep( stepMeta, BaseStep.class );
    step.init( step.getStepMetaInterface(), step.getStepDataInterface() );
    return step;
  }

  protected boolean processRow( BaseStep step ) {
    try {
      // The error count is read before and after the call, so only new errors are counted; for
      // example 3 before and 5 after gives two addRowError calls.
      long errorsBefore = step.getErrors();
      boolean toRet = step.processRow( step.getStepMetaInterface(), step.getStepDataInterface() );
      if ( metricsAccumulator != null ) {
        // Only the errors added by this call are counted.
        IntStream.range( 0, (int) ( step.getErrors() - errorsBefore ) ).forEach( i -> metricsAccumulator.addRowError() );
      }
      // False when the step reports it is done or has been stopped, which ends the loop in
      // hasNext.
      return toRet && !step.isStopped();
    } catch ( KettleException e ) {
      // Wrapping in a RuntimeException lets the exception pass through hasNext, whose catch
      // disposes the step.
      throw new RuntimeException( e );
    }
  }


  protected void dispose( BaseStep step ) {
    step.dispose( step.getStepMetaInterface(), step.getStepDataInterface() );
  }

  public List<Row> runOnDriver() {
    // Runs the step with no input rows and collects all of its output at once; copying the
    // iterator drives hasNext to the end, so the step is disposed before this returns.
    return ImmutableList.copyOf( call( Collections.emptyIterator() ) );
  }

  public void setOperationLogger( FunctionLogger logger ) {
    this.operationLogger = logger;
  }

  public void setTransLogger( FunctionLogger logger ) {
    this.transLogger = logger;
  }
  public void setMetricsAccumulator( MetricsAccumulator metricsAccumulator ) {
    this.metricsAccumulator = metricsAccumulator;
  }

  public Map<String, Serializable> getConfig() {
    // ImmutableMap rejects null values, so this throws NullPointerException unless stepMeta, the
    // metrics accumulator and both loggers are all non-null.
    return ImmutableMap.<String, Serializable>of(
      "KettleStepFunction-stepMeta", new SerializableStepMeta( stepMeta ),
      "KettleStepFunction-metricsAccumulator", metricsAccumulator,
      "KettleStepFunction-transLogger", transLogger,
      "KettleStepFunction-operationLogger", operationLogger
    );
  }

  public void setConfig( String key, Serializable value ) {
    switch ( key ) {
      case "KettleStepFunction-stepMeta":
        // stepMeta travels wrapped in SerializableStepMeta and is unwrapped here.
        this.stepMeta = ( (SerializableStepMeta) value ).getStepMeta();
        break;
      case "KettleStepFunction-metricsAccumulator":
        this.metricsAccumulator = (MetricsAccumulator) value;
        break;
      case "KettleStepFunction-transLogger":
        this.transLogger = (FunctionLogger) value;
        break;
      case "KettleStepFunction-operationLogger":
        this.operationLogger = (FunctionLogger) value;
        break;
      // Unknown keys are ignored, so an unrelated entry in the map leaves this function unchanged.
      default:
        //ignore
        break;
    }
  }

  /**
   * Adapts the step's row input and output to the partition: getRow reads from the Spark iterator
   * and putRow writes into the shared queue.
   */
  private class RowIterator implements RowHandler {
    private final Iterator<? extends Row> input;
    private final Queue<KettleRow> outputQueue;

    public RowIterator( Iterator<? extends Row> input, Queue<KettleRow> outputQueue ) {
      this.input = input;
      this.outputQueue = outputQueue;
    }

    @Override public Object[] getRow() {
      // A row is counted as read only when one is actually available.
      if ( metricsAccumulator != null && input.hasNext() ) {
        metricsAccumulator.addRowIn();
      }
      // Returns null once the input is exhausted.
      return input.hasNext() ? input.next().getObjects() : null;
    }

    @Override public void putRow( RowMetaInterface rowMeta, Object[] row ) {
      if ( metricsAccumulator != null ) {
        metricsAccumulator.addRowOut();
      }
      // KettleRow copies the array, so the step can reuse its row buffer after this call.
      outputQueue.add( new KettleRow( rowMeta, row ) );
    }

    @Override
    public void putError( RowMetaInterface rowMeta, Object[] row, long nrErrors, String errorDescriptions,
                          String fieldNames, String errorCodes ) throws KettleStepException {
      // Error rows cannot be routed under Spark; the exception leaves the step's processRow and
      // reaches the caller of hasNext wrapped in a RuntimeException.
      throw new KettleStepException( "Error handling is not supported from Spark: " + errorDescriptions );
    }
  }
}
