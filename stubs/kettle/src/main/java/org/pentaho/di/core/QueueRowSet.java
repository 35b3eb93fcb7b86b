package org.pentaho.di.core;

/** Stand-in for the ETL host's unbounded row buffer (host API, not served by any registry). */
public class QueueRowSet extends BlockingRowSet {

  public QueueRowSet() {
    super(Integer.MAX_VALUE);
  }
}
