// Stand-in for the ETL host's slave server description: name, address and credentials (host API).
package org.pentaho.di.cluster;

/** Stand-in for the ETL host's slave server description: name, address and credentials (host API). */
public class SlaveServer {
  private String name;
  private String hostname;
  private String port;
  private String username;
  private String password;
  private boolean master;

  public SlaveServer() {
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getHostname() {
    return hostname;
  }

  public void setHostname(String hostname) {
    this.hostname = hostname;
  }

  public String getPort() {
    return port;
  }

  public void setPort(String port) {
    this.port = port;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public boolean isMaster() {
    return master;
  }

  public void setMaster(boolean master) {
    this.master = master;
  }

  public String toString() {
    return name;
  }
}
