// Stand-in for the ETL host's log level (host API, not served by any registry).
package org.pentaho.di.core.logging;

/** Stand-in for the ETL host's log level (host API, not served by any registry). */
public enum LogLevel {
  NOTHING, ERROR, MINIMAL, BASIC, DETAILED, DEBUG, ROWLEVEL;

  /** The level's rank: its declaration position, from NOTHING (0) to ROWLEVEL (6). */
  public int getLevel() {
    return ordinal();
  }

  /** True when a message of this level shows under the given channel level. */
  public boolean isVisible(LogLevel filterLogLevel) {
    return getLevel() <= filterLogLevel.getLevel();
  }

  public boolean isBasic() {
    return compareTo(BASIC) >= 0;
  }

  public boolean isDetailed() {
    return compareTo(DETAILED) >= 0;
  }

  public boolean isDebug() {
    return compareTo(DEBUG) >= 0;
  }

  public boolean isRowlevel() {
    return compareTo(ROWLEVEL) >= 0;
  }
}
