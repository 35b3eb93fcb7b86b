package org.pentaho.di.core;

import java.util.List;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.plugins.PluginTypeInterface;

/**
 * Stand-in for the ETL host's client environment: which kind of program runs the host code (and
 * its id), and the first part of the start-up, which makes the plug-in registry find its plug-ins.
 */
public class KettleClientEnvironment {

  public enum ClientType {
    SPOON, PAN, KITCHEN, CARTE, OTHER
  }

  private static final KettleClientEnvironment INSTANCE = new KettleClientEnvironment();

  private ClientType client;
  private String clientID;

  public static KettleClientEnvironment getInstance() {
    return INSTANCE;
  }

  public static synchronized void init( List<PluginTypeInterface> pluginTypes ) throws KettleException {
    PluginRegistry.init();
  }

  public void setClient( ClientType client ) {
    this.client = client;
  }

  public void setClientID( String clientID ) {
    this.clientID = clientID;
  }
}
