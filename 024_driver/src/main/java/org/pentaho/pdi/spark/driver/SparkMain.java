/*
 * Starts the Spark session, records the service id from the first argument as a system property,
 * and blocks on the service barrier until it is released. It then stops Spark, shuts down the
 * Kettle environment and exits. The exit status is 1 unless the barrier wait is interrupted, which
 * counts as a normal release with status 0.
 */
package org.pentaho.pdi.spark.driver;

import org.apache.spark.sql.SparkSession;
import org.pentaho.di.core.KettleEnvironment;
import org.pentaho.di.engine.spark.SystemManager;
import org.pentaho.di.engine.spark.util.Util;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.platform.servicecoordination.api.IServiceBarrier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkMain {

  private static Class<?> PKG = SparkMain.class;
  private static final Logger LOG = LoggerFactory.getLogger( SparkMain.class );
  private static final String SPARK_SESSION_FAILURE = "SparkMain.SparkSessionFailure";
  private static final String EXECUTING_SERVICE_ID = "SparkMain.ExecutingServiceId";
  private static final String SERVICE_BARRIER_RELEASED = "SparkMain.ServiceBarrierReleased";
  private static final String SERVICE_BARRIER_FAILED = "SparkMain.ServiceBarrierFailed";
  private static final String SHUTTING_DOWN = "SparkMain.ShuttingDown";
  private static final String PDI_SPARK_EXECUTION_ID = "PDI_SPARK_EXECUTION_ID";

  public static void main( String[] args ) throws Exception {
    SparkSession spark = null;
    // Every failure path exits with 1; only an interrupted barrier wait sets 0.
    int returnStatus = 1;
    try{
      spark = Util.getSparkSession();
    } catch ( Exception e ){
      LOG.error( BaseMessages.getString( PKG, SPARK_SESSION_FAILURE ), e );
      // Exits before the arguments are read, so a session failure never reaches the barrier.
      System.exit( returnStatus );
    }
    // The first argument is required and becomes the execution id seen by the rest of the process.
    String serviceId = args[0];
    LOG.info( BaseMessages.getString( PKG, EXECUTING_SERVICE_ID, serviceId ) );
    System.setProperty( PDI_SPARK_EXECUTION_ID, serviceId );

    try {
      IServiceBarrier serviceBarrier = SystemManager.getInstance().getServiceBarrier();
      // The barrier is held first and then waited on; an interrupt during the wait is treated as a
      // release.
      serviceBarrier.hold();
      serviceBarrier.awaitAvailability();
    } catch ( InterruptedException ie ) {
      LOG.debug( BaseMessages.getString( PKG, SERVICE_BARRIER_RELEASED ) );
      returnStatus = 0;
    } catch ( Exception e ){
      LOG.error( BaseMessages.getString( PKG, SERVICE_BARRIER_FAILED ), e );
    } finally {
      // The finally block runs on every path, so the process always stops Spark, shuts down Kettle
      // and exits here.
      LOG.debug( BaseMessages.getString( PKG, SHUTTING_DOWN ) );
      spark.stop();
      KettleEnvironment.shutdown();
      System.exit( returnStatus );
    }
  }
}
