/*
 * Runs a DriverTask inside a Spark job group and reports its outcome through that driver task's
 * AsyncSubject. The outer runnable sets the job group and then runs the inner task on the same
 * thread.
 */
package org.pentaho.di.engine.spark.impl.execution;

import io.reactivex.CompletableObserver;
import io.reactivex.CompletableSource;

import java.util.concurrent.FutureTask;

import org.apache.spark.api.java.JavaSparkContext;
import org.pentaho.di.engine.spark.api.SparkOperation;

public class JobGroupDriverTask extends FutureTask<Void> implements CompletableSource {

  private DriverTask driverTask;

  public static JobGroupDriverTask create( JavaSparkContext sparkContext, String jobGroupID, String jobGroupDescription,
                                           boolean interruptOnCancel, DriverTask driverTask ) {
    return new JobGroupDriverTask( sparkContext, jobGroupID, jobGroupDescription, interruptOnCancel, driverTask );
  }

  private JobGroupDriverTask( JavaSparkContext sparkContext, String jobGroupID, String jobGroupDescription,
                              boolean interruptOnCancel, DriverTask driverTask ) {
    super( () -> {
      // Spark binds a job group to the thread that sets it, so this call sits inside the runnable,
      // just before driverTask.run(), and not in the constructor.
      sparkContext.setJobGroup( jobGroupID, jobGroupDescription, interruptOnCancel );
      driverTask.run();
    }, null );
    this.driverTask = driverTask;
  }

  /**
   * Return the SparkOperation associated to this driver task
   *
   * @return the SparkOperation associated to this driver task
   */
  public SparkOperation getSparkOperation() {
    return driverTask.getSparkOperation();
  }

  @Override protected void set( Void nothing ) {
    super.set( nothing );
    // The inner task has already ended the subject when it ran. An AsyncSubject keeps its first
    // terminal event, so an inner failure is not overwritten by this completion.
    driverTask.getSubject().onComplete();
  }

  @Override protected void setException( Throwable t ) {
    super.setException( t );
    driverTask.getSubject().onError( t );
  }

  @Override public void subscribe( CompletableObserver cs ) {
    driverTask.getSubject().ignoreElements().subscribe( cs ); // ignoreElements not Complete;
  }
}
