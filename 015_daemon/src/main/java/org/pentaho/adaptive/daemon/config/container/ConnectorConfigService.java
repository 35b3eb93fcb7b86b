package org.pentaho.adaptive.daemon.config.container;

import org.apache.catalina.connector.Connector;
import org.springframework.boot.context.embedded.ConfigurableEmbeddedServletContainer;

/**
 * Tomcat Connector configuration interface.
 * The implementation of this Interface describes an embedded Tomcat Connector that provides
 * a service on the port it reports via the port method.
 */
public interface ConnectorConfigService {
  /**
   * Applies the connector configuration
   *
   * @param container the Tomcat container to apply to
   * @param connector the Tomcat connector to apply
   */
  void apply( ConfigurableEmbeddedServletContainer container, Connector connector );

  /**
   * Should the current connector be applied
   * @return true if this connector should be applied false otherwise.
   */
  boolean shouldApply();

  /**
   * The port that this connector services
   * @return the port for this connector
   */
  int port();
}
