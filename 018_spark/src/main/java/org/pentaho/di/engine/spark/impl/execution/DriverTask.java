package org.pentaho.di.engine.spark.impl.execution;

import io.reactivex.CompletableObserver;
import io.reactivex.CompletableSource;
import io.reactivex.subjects.AsyncSubject;

import java.util.concurrent.FutureTask;

import org.pentaho.di.engine.spark.api.SparkOperation;

/**
 * A FutureTask whose outcome is copied into an AsyncSubject, so Rx observers can wait for the run
 * to finish or fail.
 */
public class DriverTask extends FutureTask<Void> implements CompletableSource {

  private final SparkOperation sparkOperation;
  private final AsyncSubject<Void> subject = AsyncSubject.create();

  public static DriverTask create( Runnable runnable, SparkOperation sparkOperation ) {
    return new DriverTask( runnable, sparkOperation );
  }

  private DriverTask( Runnable runnable, SparkOperation sparkOperation ) {
    // The result is always null, since the task produces Void.
    super( runnable, null );
    this.sparkOperation = sparkOperation;
  }

  /**
   * Return the SparkOperation associated to this driver task
   *
   * @return the SparkOperation associated to this driver task
   */
  public SparkOperation getSparkOperation() {
    return sparkOperation;
  }

  /**
   * FutureTask calls this when the run finishes normally. Calling super first means get() already
   * returns before the subject signals completion.
   */
  @Override protected void set( Void nothing ) {
    super.set( nothing );
    subject.onComplete();
  }

  /**
   * An exception thrown by the runnable reaches here and is passed to the subject's observers.
   */
  @Override protected void setException( Throwable t ) {
    super.setException( t );
    subject.onError( t );
  }

  @Override public void subscribe( CompletableObserver cs ) {
    // ignoreElements turns the subject into a Completable that only signals completion or an
    // error.
    subject.ignoreElements().subscribe( cs ); // ignoreElements not Complete;
  }

  /**
   * Return the subject to be used for subscriptions to that task completion
   *
   * @return the subject associated to the DriverTask
   */
  public AsyncSubject<Void> getSubject() {
    return subject;
  }
}
