// Stand-in for the host's engine API: the state of a transformation or operation run.
package org.pentaho.di.engine.api.reporting;

public enum Status {
  RUNNING( false ), PAUSED( false ), STOPPED( true ), FINISHED( true ), FAILED( true );

  private final boolean isFinal;

  Status( boolean isFinal ) {
    this.isFinal = isFinal;
  }

  /** true for the states after which no other state follows */
  public boolean isFinal() {
    return isFinal;
  }
}
