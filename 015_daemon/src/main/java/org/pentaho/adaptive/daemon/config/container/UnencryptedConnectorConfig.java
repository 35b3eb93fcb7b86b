/*
 * Serves plain HTTP on the daemon's configured HTTP port and is enabled only when that port is
 * above zero, so 0 or -1 turns it off. Its apply sets only the port, leaving the connector's
 * protocol and scheme as they were.
 */
package org.pentaho.adaptive.daemon.config.container;

import org.apache.catalina.connector.Connector;
import org.pentaho.adaptive.daemon.ApplicationProperties;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.embedded.ConfigurableEmbeddedServletContainer;
import org.springframework.stereotype.Service;

/**
 * Configures the Daemon's unencrypted HTTP port.
 */
@Service
class UnencryptedConnectorConfig implements ConnectorConfigService {
  private final ApplicationProperties props;

  /**
   * Constructs an UnencryptedConnectorConfig
   * @param props The Daemon's properties
   */
  @Autowired
  public UnencryptedConnectorConfig( final ApplicationProperties props ) {
    this.props = props;
  }

  @Override public void apply( final ConfigurableEmbeddedServletContainer container, final Connector connector ) {
    if ( !shouldApply() ) {
      return;
    }
    connector.setPort( props.getHttpPort() );
  }

  @Override public boolean shouldApply() {
    // Also keeps ContainerConfig from counting a disabled HTTP port as a port that needs a
    // connector.
    return props.getHttpPort() > 0;
  }

  @Override public int port() {
    return props.getHttpPort();
  }
}
