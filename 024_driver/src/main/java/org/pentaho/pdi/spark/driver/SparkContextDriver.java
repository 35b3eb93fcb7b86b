/*
 * Runs the Spark driver process from start to exit. It connects the endpoint, sends a fetch
 * request, and waits up to 30 seconds for the first execution request. It then builds the user
 * identity, loads the engine and the Spark context under it, and releases the queued requests. It
 * stays up until shutdownLock is released by unlockShutDown or by the idle timer, or, with reuse
 * on, until maxDriverLivingTime passes. Active jobs are tracked by request id, and finishing the
 * last one restarts the idle timer and releases the final wait. shutdown closes the session,
 * engine, timers and Kettle environment and exits the JVM; the session monitor also calls it when
 * the session turns invalid.
 */
package org.pentaho.pdi.spark.driver;

import java.io.IOException;
import java.security.Principal;
import java.security.PrivilegedExceptionAction;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.hadoop.security.UserGroupInformation;
import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaSparkContext;
import org.pentaho.di.core.KettleEnvironment;
import org.pentaho.di.engine.api.Engine;
import org.pentaho.di.engine.api.remote.ExecutionFetchRequest;
import org.pentaho.di.i18n.BaseMessages;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the Spark context driver and its session with the daemon server.
 * 
 */
public class SparkContextDriver {

  private static final Class<?> PKG = SparkContextDriver.class;
  private static final Logger LOG = LoggerFactory.getLogger( SparkContextDriver.class );

  private static final String DRV_IDLE_TOUT_EXP = "SparkContextDriver.IdleTimeExpiredClosing";
  private static final String DRV_LIV_TOUT_EXP = "SparkContextDriver.LivingTimeExpired";
  private static final String DRV_SESS_NOT_REUSED = "SparkContextDriver.SessionNotReused";
  private static final String DRV_IDLE_TOUT_EXPIRED = "SparkContextDriver.IdleTimeExpired";
  private static final String WAIT_ACTV_JOBS_FINSH = "SparkContextDriver.WaitingActiveJobs";
  private static final String WBSCK_DRV_CLT_ENDED = "SparkContextDriver.DriverStarted";
  private static final String WBSCK_DRV_CLT_STARTED = "SparkContextDriver.StartingDriver";
  private static final String SHUTDOWN = "SparkContextDriver.ShuttingDown";
  private static final String FLD_CLS_KETTLE_ENV = "SparkContextDriver.FailedClosingEnvironment";
  private static final String CLS_KETTLE_SPARK_SESS = "SparkContextDriver.ClosingEnvironment";
  private static final String DRV_FINALIZED = "SparkContextDriver.DriverFinalized";
  private static final String ERROR_LOG = "SparkContextDriver.UnexpectedError";
  private static final String ENDED_JOB_QUEUE_SUB = "SparkContextDriver.EndedJob";
  private static final String STARTING_JOB_QUEUE_SUB = "SparkContextDriver.StartingJob";
  private static final String CTX_READY = "SparkContextDriver.ContextReady";
  private static final String STRT_CTV_INIT = "SparkContextDriver.StartingContextInit";
  private static final String WITH_SPARK_CTXT_REUSE = "SparkContextDriver.DriverWithSparkContextReuse";
  private static final String WITHOUT_SPARK_CTXT_REUSE = "SparkContextDriver.DriverWithoutSparkContextReuse";
  /**
   * The session check runs every 5,000 ms, and run waits 30,000 ms for the first execution
   * request.
   */
  private static final long SESSION_MONITOR_SLEEP_TIME = 5 * 1000;
  private static final long WAIT_FOR_FIRST_REQUEST = 30 * 1000;


  private final SparkWebSocketMain.ArgHandler argHandler;
  /**
   * Taken from the first execution request and used as the acting principal for the user identity.
   */
  private Principal principal;
  
  /**
   * Stays null until the engine is loaded; shutdown checks it before stopping the engine.
   */
  private Supplier<Engine> engineSupplier = null;
  /**
   * Set true only after both the engine and the Spark context have been created.
   */
  private boolean contextReady = false;
  private boolean reuseDriverSession = false;
  
  /**
   * Keyed by request id and written from other threads; an empty map means the driver is idle.
   */
  private final Map<String, RequestHandler> activeJobs;

  private String userId = null;
  /**
   * Lets shutdown's steps run once even though several threads can call it.
   */
  private volatile boolean running = false;

  private SparkContextClientEndpoint sparkContextClientEndpoint = null;

  /**
   * Released by the idle timer or by unlockShutDown, which ends run's main wait.
   */
  private final CountDownLatch shutdownLock;
  /**
   * Released once, by the endpoint, on the first execution request.
   */
  private final CountDownLatch firstRequestReceive;
  /**
   * Created only after the session-closed notice is sent; finishedExecutingRequest releases it
   * when the last job ends.
   */
  private volatile CountDownLatch activeJobsLock = null;
  private Timer idleTimer = null;
  private Timer sessionMonitor = null;
  
  
  SparkContextDriver( SparkWebSocketMain.ArgHandler args ) {
    argHandler = args;
    shutdownLock = new CountDownLatch( 1 );
    firstRequestReceive = new CountDownLatch( 1 );
    activeJobs = new ConcurrentHashMap<>();
  }

  /**
   * Builds the identity from the proxying user, the proxy keytab, the acting principal of the
   * first request and the disable-proxy flag. An IOException is logged and rethrown unchecked.
   */
  private UserGroupInformation initUserGroupInformation() {
    try {
      return UserGroupInformationHelper.getUserGroupInformation( getProxyingUser(), getProxyKeyTab(), 
          getActingPrincipal(), isDisableProxyUser() );
    } catch ( IOException e ) {
      LOG.error( BaseMessages.getString( PKG, ERROR_LOG ), e );
      throw new RuntimeException( e );
    }
  }
  
  /**
   * Runs as the given identity, so the engine and the Spark context are created under that user.
   */
  private void initEngineContext( UserGroupInformation ugi ) {
      
    try {
      ugi.doAs( (PrivilegedExceptionAction<Void>) () -> {
        LOG.info( BaseMessages.getString( PKG, STRT_CTV_INIT ) );
        long ti = System.nanoTime();
        // The engine is loaded once, and every get() returns that same instance.
        Engine engine = EngineLoader.load();
        engineSupplier = () -> engine;

        // getOrCreate returns the active SparkContext or creates one; the Java wrapper is not
        // kept.
        new JavaSparkContext( SparkContext.getOrCreate() );
        // Logs the time taken for startup in nanoseconds.
        LOG.info( BaseMessages.getString( PKG, CTX_READY, System.nanoTime() - ti ) );
        contextReady = true;
        return null;
      } );
    } catch ( IOException | InterruptedException  e ) {
      LOG.error( BaseMessages.getString( PKG, ERROR_LOG ), e );
      throw new RuntimeException( e );
    }
    
  }
  
  private void submitJobQueue() {
    LOG.info( BaseMessages.getString( PKG, STARTING_JOB_QUEUE_SUB ) );
    sparkContextClientEndpoint.submitRequestInQueue();
    LOG.info( BaseMessages.getString( PKG, ENDED_JOB_QUEUE_SUB ) );
  }
  
  /**
   * Sends an ExecutionFetchRequest carrying the launch request id; any failure is logged and
   * aborts run.
   */
  private void sendFirstRequestToServer() {
    try {
      sparkContextClientEndpoint.sendMessage( new ExecutionFetchRequest( argHandler.requestId ) );
    } catch ( Exception e ) {
      LOG.error( BaseMessages.getString( PKG, ERROR_LOG ), e );
      throw new RuntimeException( e );
    }
  }
  
  /**
   * Closes the session with the server, stops the Engine, cancels the idle timer and the
   * session monitor, closes the Kettle environment and exits.
   */
  private synchronized void shutdown() {
    if ( !running ) {
      return;
    }
    running = false;
    
    try {
      sparkContextClientEndpoint.close( BaseMessages.getString( PKG, DRV_FINALIZED ) );
    } catch ( Exception e ) {
      LOG.error( BaseMessages.getString( PKG, ERROR_LOG ), e );
    }
    
    if ( engineSupplier != null ) {
      engineSupplier.get().shutdown();
    }

    if ( idleTimer != null ) {
      idleTimer.cancel();
    }
    
    if ( sessionMonitor != null ) {
      sessionMonitor.cancel();
    }
    
    LOG.debug( BaseMessages.getString( PKG, CLS_KETTLE_SPARK_SESS ) );
    try {
      KettleEnvironment.shutdown();
    } catch ( Exception e ) {
      LOG.warn( BaseMessages.getString( PKG, FLD_CLS_KETTLE_ENV ), e );
    }
    LOG.debug( BaseMessages.getString( PKG, SHUTDOWN ) );
    // Ends the JVM, so code after any shutdown call never runs.
    System.exit( 0 );
  }

  protected Engine getEngine() {
    return engineSupplier.get();
  }

  /**
   * Must be called once; each stage depends on the one before it, ending in shutdown.
   */
  void run() throws Exception {
    running = true;
    
    try {
      LOG.info( BaseMessages.getString( PKG, WBSCK_DRV_CLT_STARTED ) );
      sparkContextClientEndpoint = new SparkContextClientEndpoint( argHandler, this );
      sendFirstRequestToServer();
      LOG.info( BaseMessages.getString( PKG, WBSCK_DRV_CLT_ENDED ) );
      // If no execution request arrives within 30 s, shutdown exits the process, so the steps
      // below run only after a first request.
      if ( !firstRequestReceive.await( WAIT_FOR_FIRST_REQUEST, TimeUnit.MILLISECONDS ) ) {
        shutdown();
      }
      LOG.info( BaseMessages.getString( PKG, ( reuseDriverSession ) ? 
          WITH_SPARK_CTXT_REUSE : WITHOUT_SPARK_CTXT_REUSE ) );

      UserGroupInformation ugi = initUserGroupInformation();
      // The identity is given to the endpoint before the queue is drained, so queued execution
      // requests have it when they run.
      sparkContextClientEndpoint.setUserGroupInformation( ugi );
      
      initEngineContext( ugi );

      // Drains the requests that were queued while the context was starting.
      submitJobQueue();
      
      // Checks the session immediately and then every 5 s; an invalid session shuts the driver
      // down.
      startSessionMonitor();
      boolean driverLivingTimeExpired = false;
      if ( reuseDriverSession ) {
        // The idle timer starts only when no job is active at this point.
        startIdleMonitor();
        // await returns false on timeout, so driverLivingTimeExpired is true only when
        // maxDriverLivingTime ms pass without the latch being released.
        driverLivingTimeExpired =  !shutdownLock.await( argHandler.maxDriverLivingTime, TimeUnit.MILLISECONDS );
      } else {
        // Without reuse, the wait has no time limit and ends only when shutdownLock is released.
        shutdownLock.await(); 
      }
      
      if ( driverLivingTimeExpired ) {
        LOG.warn( BaseMessages.getString( PKG, DRV_IDLE_TOUT_EXP, argHandler.maxDriverLivingTime ) );
      }
      
      // The close reason is picked as follows: without reuse it is "not reused"; with reuse and a
      // timed-out wait it is "living time expired"; otherwise it is "idle time expired", even when
      // unlockShutDown released the latch.
      sparkContextClientEndpoint.sendDriverSessionClosed( userId, 
          ( !reuseDriverSession )? BaseMessages.getString( PKG, DRV_SESS_NOT_REUSED ) :
            ( driverLivingTimeExpired ? BaseMessages.getString( PKG, DRV_LIV_TOUT_EXP ) : 
              BaseMessages.getString( PKG, DRV_IDLE_TOUT_EXPIRED ) ) );
      
      // Jobs still running here hold up the exit until finishedExecutingRequest empties the map.
      activeJobsLock = new CountDownLatch( 1 );
      if ( activeJobs.size() > 0 ) {
        LOG.warn( BaseMessages.getString( PKG, WAIT_ACTV_JOBS_FINSH ) );
        activeJobsLock.await();
      }
      
    } finally {
      // Runs on every path out of run, including exceptions, and exits the JVM.
      shutdown();
    }
      
  }

  /**
   * Starts a one-shot timer of maxDriverIdleTime ms that releases shutdownLock, but only when no
   * job is active. A new Timer is created each time because a cancelled Timer cannot be scheduled
   * again.
   */
  private void startIdleMonitor() {
    if ( activeJobs.size() <= 0 ) {
      idleTimer = new Timer();
      idleTimer.schedule( new TimerTask() {
        @Override
        public void run() {
          LOG.warn( BaseMessages.getString( PKG, DRV_IDLE_TOUT_EXP, argHandler.maxDriverIdleTime ) );
          shutdownLock.countDown();
        }
      }, argHandler.maxDriverIdleTime );
    }
  }
  
  private void startSessionMonitor() {
    sessionMonitor = new Timer();
    // Starts with no delay and repeats every SESSION_MONITOR_SLEEP_TIME ms.
    sessionMonitor.schedule( new TimerTask() {

      @Override
      public void run() {
        try {
          sparkContextClientEndpoint.sessionValid();
        } catch ( RuntimeException e ) {
          shutdown();
        }
      }
    }, 0, SESSION_MONITOR_SLEEP_TIME );
  }
  
  /**
   * A new job cancels any pending idle timeout; finishedExecutingRequest starts a new one.
   */
  public void newExecuteRequest( RequestHandler requestMsg ) {
    activeJobs.put( requestMsg.getRequestId(), requestMsg );
    if ( idleTimer != null ) {
      idleTimer.cancel();
    }
  }

  /**
   * When the last job is removed, the idle timer restarts whatever the reuse setting, and the
   * final wait in run is released if it has begun.
   */
  public void finishedExecutingRequest( String requestId ) {
    activeJobs.remove( requestId );
    if ( activeJobs.size() <= 0 ) {
      startIdleMonitor();
      if ( activeJobsLock != null ) {
        activeJobsLock.countDown();
      }
    }
  }
  
  public void unlockShutDown() {
      shutdownLock.countDown();
  }
  
  public void setDriverProperties( Principal principal, boolean reuseDriverSession ) {
    this.principal = principal;
    this.reuseDriverSession = reuseDriverSession;
  }

  public void firstRequestReceived() {
    firstRequestReceive.countDown();
  }
  
  /**
   * The first non-null value is kept; later calls do not replace it.
   */
  public void setUserId( String userId ) {
    if ( this.userId == null ) {
      this.userId = userId;
    }
  }
  
  public boolean isContextReady() {
    return contextReady;
  }
  
  public String getProxyingUser() {
    return argHandler.proxyingUser;
  }
  
  public String getProxyKeyTab() {
    return argHandler.proxyKeytab;
  }

  public String getDaemonURL() {
    return argHandler.daemonURL;
  }
  
  public String getDriverSecurityKeyTab() {
    return argHandler.driverSecurityKeytab;
  }

  public boolean isDisableProxyUser() {
    return argHandler.disableProxyUser;
  }
  
  public String getDriverSecurityPrincipal() {
    return argHandler.driverSecurityPrincipal;
  }
  
  /**
   * Negative or zero settings become 0, which the endpoint turns into a cached thread pool.
   */
  public int getMaxRequestThread() {
    return argHandler.maxRequestThreads > 0 ? argHandler.maxRequestThreads : 0;
  }
  
  /**
   * Returns null for a request id that is not active.
   */
  public RequestHandler getRequestHandler( String requestId ) {
    return activeJobs.get( requestId );
  }

  public Principal getActingPrincipal() {
    return principal;
  }
  
}
