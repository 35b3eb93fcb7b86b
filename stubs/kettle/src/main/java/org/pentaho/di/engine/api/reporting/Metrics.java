// Stand-in for the host's engine API: row counts of an operation (in, out, dropped = error rows,
// in flight).
package org.pentaho.di.engine.api.reporting;

import java.io.Serializable;

public class Metrics implements Serializable {

  private static final long serialVersionUID = 3466829021355387551L;

  private static final Metrics EMPTY = new Metrics( 0, 0, 0, 0 );

  private final long in;
  private final long out;
  private final long dropped;
  private final long inFlight;

  public Metrics( long in, long out, long dropped, long inFlight ) {
    this.in = in;
    this.out = out;
    this.dropped = dropped;
    this.inFlight = inFlight;
  }

  public static Metrics empty() {
    return EMPTY;
  }

  public long getIn() {
    return in;
  }

  public long getOut() {
    return out;
  }

  public long getDropped() {
    return dropped;
  }

  public long getInFlight() {
    return inFlight;
  }

  @Override public boolean equals( Object o ) {
    if ( !( o instanceof Metrics ) ) {
      return false;
    }
    Metrics m = (Metrics) o;
    return in == m.in && out == m.out && dropped == m.dropped && inFlight == m.inFlight;
  }

  @Override public int hashCode() {
    return Long.hashCode( in ) * 31 * 31 * 31 + Long.hashCode( out ) * 31 * 31 + Long.hashCode( dropped ) * 31
      + Long.hashCode( inFlight );
  }

  @Override public String toString() {
    return "Metrics{in=" + in + ", out=" + out + ", dropped=" + dropped + ", inFlight=" + inFlight + "}";
  }
}
