/*
 * Links client websocket sessions to Spark driver websocket sessions through two in-memory maps:
 * requestDataCache maps request IDs to RequestData, and driverSessionCache maps user IDs to the
 * drivers started for that user. addRequest must run before addDriverSession or setDriverSession,
 * because both do nothing for an unknown request ID. getDriverSession(config, principal) searches
 * a user's pool for a reusable driver. Every method is synchronized on the tracker, which guards
 * the plain HashMaps.
 */
package org.pentaho.adaptive.daemon.session;

import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.websocket.Session;

import org.pentaho.adaptive.daemon.ApplicationProperties;
import org.pentaho.adaptive.daemon.validation.ValidatorHelper;
import org.pentaho.di.engine.api.remote.ExecutionRequest;
import org.springframework.stereotype.Component;

/**
 * This class will hold all the driver connector's parameters needed by the daemon.
 */

@Component
public class SessionTracker {

  private Map<String, ArrayList<DriverSession>> driverSessionCache;
  private Map<String, RequestData> requestDataCache;

  /**
   * Package-private, so instances come from Spring or from code in this package; both caches start
   * empty.
   */
  SessionTracker() {
    requestDataCache = new HashMap<>();
    driverSessionCache = new HashMap<>();
  }

  public synchronized Session fetchClientSessionByRequestId( String requestId ) {
    RequestData requestData = requestDataCache.get( requestId );
    // if the key is absent, it will return null
    return requestData == null ? null : requestData.getClientSession();
  }

  /**
   * False both for an unknown request and for one that asked not to reuse the Spark context.
   */
  public synchronized boolean executeWithSparkContextReuse( String requestId ) {
    RequestData requestData = requestDataCache.get( requestId );
    return requestData == null ? false : requestData.isReuseSparkContext();
  }

  public synchronized ExecutionRequest fetchRequestMessageByRequestId( String requestId ) {
    RequestData requestData = requestDataCache.get( requestId );
    // if the key is absent, it will return null
    return requestData == null ? null : requestData.getExecutionRequest();
  }

  /**
   * A second request with the same ID replaces the first record, along with any driver already
   * attached to it.
   */
  public synchronized void addRequest(
      ApplicationProperties config, Session clientWebsocketSession, ExecutionRequest requestMessage ) {

    String requestId = requestMessage.getRequestId();
    RequestData requestData = new RequestData( config, requestId, clientWebsocketSession, requestMessage );
    requestDataCache.put( requestId, requestData );
  }

  /**
   * Drops only the request record; the driver's pool entry stays until removeDriverSession is
   * called.
   */
  public synchronized void removeRequest( String requestId ) {
    if ( requestId != null ) {
      requestDataCache.remove( requestId );
    }
  }

  /**
   * Returns the first pooled driver of this user that was started with reuse allowed and whose
   * driver and executor memory, both converted by ValidatorHelper.getMemAsBytes, are at least the
   * sizes now configured. Returns null when none qualifies.
   */
  public synchronized Session getDriverSession( ApplicationProperties config, Principal principal ) {
    DriverSession driverSession = null;
    // Determine principal from incoming connection or anonymous
    String user = SessionHelper.getUserId( config, principal );
    ArrayList<DriverSession> driverSessions = driverSessionCache.get( user );
    if ( driverSessions != null && driverSessions.size() > 0 ) {
      driverSession = driverSessions.stream()
          .filter( dSession -> dSession.canReuseThisSession()
              && ValidatorHelper.getMemAsBytes( dSession.getDriverMemory() ) >= ValidatorHelper.getMemAsBytes( config.getSparkDriverMemory() )
              && ValidatorHelper.getMemAsBytes( dSession.getExecutorMemory() ) >= ValidatorHelper.getMemAsBytes( config.getSparkExecutorMemory() ) )
          .findFirst().orElse( null );
    }
    return driverSession == null ? null : driverSession.getWebsocketDriverSession();
  }

  /**
   * Linear scan that matches by websocket session ID; null when no request belongs to this client
   * or its driver is not yet attached.
   */
  public synchronized Session getDriverSession( Session clientWebsocketSession ) {
    RequestData clientSession = requestDataCache.values().stream()
        .filter( requestData -> requestData.getClientSession().getId().equals( clientWebsocketSession.getId() ) )
        .findFirst()
        .orElse( null );
    return clientSession != null ? clientSession.getDriverSession() : null;
  }

  /**
   * Requests with no driver are filtered out first, so the ID comparison never meets a null
   * session.
   */
  public synchronized List<RequestData> getRequestsData( Session driverWebsocketSession ) {
    return requestDataCache.values().stream()
        .filter( requestData -> requestData.getDriverSession() != null )
        .filter( requestData -> requestData.getDriverSession().getId().equals( driverWebsocketSession.getId() ) )
        .collect( Collectors.toList() );
  }

  public synchronized String getRequestId( Session clientWebsocketSession ) {
    RequestData requestDatafound = requestDataCache.values().stream()
        .filter( requestData -> requestData.getClientSession() != null )
        .filter( requestData -> requestData.getClientSession().getId().equals( clientWebsocketSession.getId() ) )
        .findFirst().orElse( null );

    return requestDatafound == null ? null : requestDatafound.getRequestID();
  }

  /**
   * Links the driver to the request and also appends it to the user's pool, capturing the
   * request's reuse flag and memory sizes at this moment. Calling it twice for the same driver
   * adds two pool entries.
   */
  public synchronized void addDriverSession( String requestId, Session driverWebsocketSession ) {
    RequestData requestData = requestDataCache.get( requestId );
    if ( requestData != null ) {
      requestData.setDriverSession( driverWebsocketSession );
      String user = requestData.getUserID();
      ArrayList<DriverSession> driverSessions = driverSessionCache.get( user );
      if ( driverSessions == null ) {
        driverSessions = new ArrayList<>();
      }
      driverSessions.add( new DriverSession( driverWebsocketSession, requestData ) );
      driverSessionCache.put( requestData.getUserID(), driverSessions );
    }
  }

  /**
   * Links the request only; unlike addDriverSession, it leaves the per-user pool and its counts
   * unchanged.
   */
  public synchronized void setDriverSession( String requestId, Session driverWebsocketSession ) {
    RequestData requestData = requestDataCache.get( requestId );
    if ( requestData != null ) {
      requestData.setDriverSession( driverWebsocketSession );
    }
  }

  /**
   * Removes only the first entry with this ID and drops the user key once the list is empty, so
   * userInDriverCache then returns false.
   */
  public synchronized void removeDriverSession( String userID, String driverSessionID ) {
    ArrayList<DriverSession> driverSessions = driverSessionCache.get( userID );
    if ( driverSessions != null ) {
      driverSessions.stream()
          .filter( driverSession -> driverSession.getSessionID().equals( driverSessionID ) )
          .findFirst().ifPresent( driverSessions::remove );
      if ( driverSessions.size() == 0 ) {
        driverSessionCache.remove( userID );
      }
    }
  }

  public synchronized int totalDriverSessions() {
    return driverSessionCache.values().stream().mapToInt( ArrayList::size ).sum();
  }

  public synchronized int totalDriverSessions( String user ) {
    ArrayList userDriverSession;
    return ( userDriverSession = driverSessionCache.get( user ) ) == null ? 0 : userDriverSession.size();
  }

  public synchronized boolean userInDriverCache( String user ) {
    return driverSessionCache.containsKey( user );
  }

  public synchronized int totalRequestsData() {
    return requestDataCache.size();
  }

  public synchronized RequestData getRequestData( String requestId ) {
    return requestDataCache.get( requestId );
  }

}
