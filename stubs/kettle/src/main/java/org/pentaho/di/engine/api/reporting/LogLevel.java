// Stand-in for the host's engine API: log levels of engine log entries, least to most verbose.
package org.pentaho.di.engine.api.reporting;

public enum LogLevel {
  ERROR, MINIMAL, BASIC, DETAILED, DEBUG, TRACE
}
