// Stand-in for the host platform's service coordination: one barrier per service id, found
// through ServiceBarrierManager.LOCATOR.getManager().
package org.pentaho.platform.servicecoordination.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.pentaho.platform.servicecoordination.api.IServiceBarrier;

/**
 * Keeps one barrier per service id, made on the first request for it and shared through the
 * Locator's single manager; holds only count up.
 */
public class ServiceBarrierManager {

  public static final Locator LOCATOR = new Locator();

  private final Map<String, IServiceBarrier> barriers = new ConcurrentHashMap<>();

  public IServiceBarrier getServiceBarrier( String serviceId ) {
    return barriers.computeIfAbsent( serviceId, id -> new Barrier() );
  }

  public static class Locator {
    private final ServiceBarrierManager manager = new ServiceBarrierManager();

    public ServiceBarrierManager getManager() {
      return manager;
    }
  }

  private static class Barrier implements IServiceBarrier {
    private int holds;

    @Override public synchronized void hold() {
      holds++;
    }

    @Override public synchronized void awaitAvailability() throws InterruptedException {
      while ( holds > 0 ) {
        wait();
      }
    }
  }
}
