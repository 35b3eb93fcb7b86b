// Stand-in for the ETL host's slave server settings (host API, not served by any registry).
package org.pentaho.di.www;

import org.pentaho.di.cluster.SlaveServer;

/** Stand-in for the ETL host's slave server settings (host API, not served by any registry). */
public class SlaveServerConfig {
  private SlaveServer slaveServer;
  private int maxLogLines;
  private int maxLogTimeoutMinutes;
  private int objectTimeoutMinutes;

  public SlaveServerConfig() {
  }

  public SlaveServer getSlaveServer() {
    return slaveServer;
  }

  public void setSlaveServer(SlaveServer slaveServer) {
    this.slaveServer = slaveServer;
  }

  public int getMaxLogLines() {
    return maxLogLines;
  }

  public void setMaxLogLines(int maxLogLines) {
    this.maxLogLines = maxLogLines;
  }

  public int getMaxLogTimeoutMinutes() {
    return maxLogTimeoutMinutes;
  }

  public void setMaxLogTimeoutMinutes(int maxLogTimeoutMinutes) {
    this.maxLogTimeoutMinutes = maxLogTimeoutMinutes;
  }

  public int getObjectTimeoutMinutes() {
    return objectTimeoutMinutes;
  }

  public void setObjectTimeoutMinutes(int objectTimeoutMinutes) {
    this.objectTimeoutMinutes = objectTimeoutMinutes;
  }
}
