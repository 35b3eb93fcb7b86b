// Stand-in for the ETL host's log level (host API, not served by any registry).
package org.pentaho.di.core.logging;

/** Stand-in for the ETL host's log level (host API, not served by any registry). */
public enum LogLevel {
  NOTHING(0, "Nothing"), ERROR(1, "Error"), MINIMAL(2, "Minimal"), BASIC(3, "Basic"), DETAILED(4, "Detailed"),
  DEBUG(5, "Debug"), ROWLEVEL(6, "Rowlevel");

  private final int level;
  private final String code;

  LogLevel(int level, String code) {
    this.level = level;
    this.code = code;
  }

  public int getLevel() {
    return level;
  }

  public String getCode() {
    return code;
  }

  public String getDescription() {
    return code;
  }

  /** True when a message of this level shows under the given channel level. */
  public boolean isVisible(LogLevel filterLogLevel) {
    return getLevel() <= filterLogLevel.getLevel();
  }

  public boolean isError() {
    return this == ERROR;
  }

  public boolean isBasic() {
    return level >= BASIC.level;
  }

  public boolean isDetailed() {
    return level >= DETAILED.level;
  }

  public boolean isDebug() {
    return level >= DEBUG.level;
  }

  public boolean isRowlevel() {
    return level >= ROWLEVEL.level;
  }

  public static LogLevel getLogLevelForCode(String code) {
    for (LogLevel l : values()) {
      if (l.code.equalsIgnoreCase(code) || l.name().equalsIgnoreCase(code)) {
        return l;
      }
    }
    return BASIC;
  }
}
