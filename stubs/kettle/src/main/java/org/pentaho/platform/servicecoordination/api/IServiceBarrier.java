// Stand-in for the host platform's service coordination API: a barrier that services hold while
// they are busy; awaitAvailability waits until nobody holds it.
package org.pentaho.platform.servicecoordination.api;

public interface IServiceBarrier {

  void hold();

  void awaitAvailability() throws InterruptedException;
}
