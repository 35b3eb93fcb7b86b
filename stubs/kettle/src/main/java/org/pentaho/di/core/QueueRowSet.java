// Stand-in for the ETL host's unbounded row buffer (host API, not served by any registry).
package org.pentaho.di.core;

import java.util.concurrent.LinkedBlockingQueue;

/** Stand-in for the ETL host's unbounded row buffer (host API, not served by any registry). */
public class QueueRowSet extends BlockingRowSet {

  public QueueRowSet() {
    super(new LinkedBlockingQueue<Object[]>());
  }
}
