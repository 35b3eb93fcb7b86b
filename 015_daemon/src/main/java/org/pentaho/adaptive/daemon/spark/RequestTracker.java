/*
 * Keeps a map from websocket sessions to the execution request each one carries, so that a request
 * id can be resolved to its session and a new session can take over an existing request. A session
 * can be registered with no request, stored as a null value, and given one later through
 * updateMessageRequest. Every public method locks on the tracker, and updateSession calls the
 * unsynchronized private lookup while holding that lock.
 */
package org.pentaho.adaptive.daemon.spark;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.websocket.Session;

import org.pentaho.di.engine.api.remote.ExecutionRequest;
import org.springframework.stereotype.Component;

@Component
public class RequestTracker {
  private Map<Session, ExecutionRequest> cache;

  private RequestTracker() {
    this.cache = new HashMap();
  }

  /**
   * Returns null when no session carries the request id, because the empty Optional's exception is
   * caught.
   */
  public synchronized Session fetchSessionByRequestId(String requestId) {
    try {
      // sessions registered without a request carry a null value
      return cache.entrySet().stream()
      .filter(entry -> entry.getValue() != null && Objects.equals(entry.getValue().getRequestId(), requestId))
      .map(Map.Entry::getKey).findFirst().get();
    } catch (Exception e){
      return null;
    }
  }

  public synchronized Session fetchSessionBySessionId(String sessionId) {
    // Unlike the request-id lookup, this throws NoSuchElementException when no session has the id.
    return cache.keySet().stream().filter(v -> v.getId().equals(sessionId)).findFirst().get();
  }

  public synchronized ExecutionRequest fetchRequestMessageByRequestId(String requestId) {
    return cache.values().stream().filter(v -> v != null && v.getRequestId().equals(requestId)).findFirst().get();
  }

  public synchronized void addSession(Session session, ExecutionRequest requestMessage) {
    cache.put(session, requestMessage);
  }

  public synchronized void addSession(Session session) {
    cache.put(session, null);
  }

  public synchronized void removeSession(Session session) { cache.remove(session); }

  public synchronized void updateMessageRequest(Session session, ExecutionRequest requestMessage) {
    cache.put(session, requestMessage);
  }

  public synchronized void updateSession(Session newSession, String requestId) {
      // The request moves to the new session: the old entry is found by request equality and
      // removed, so only newSession maps to the request afterwards.
      ExecutionRequest requestMessage = fetchRequestMessageByRequestId(requestId);
      Session oldSession = getSessionByRequestMessage(requestMessage);
      cache.remove(oldSession);
      cache.put(newSession, requestMessage);
  }

  private Session getSessionByRequestMessage(ExecutionRequest requestMessage) {
    return cache.entrySet().stream()
      .filter(entry -> Objects.equals(entry.getValue(), requestMessage))
      .map(Map.Entry::getKey).findFirst().get();
  }
}
