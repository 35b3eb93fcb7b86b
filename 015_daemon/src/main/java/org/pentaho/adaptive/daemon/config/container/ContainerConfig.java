/*
 * Gives the embedded Tomcat factory one connector per distinct port among the enabled
 * ConnectorConfigService beans. It keeps the services whose shouldApply returns true and hands the
 * first of them the factory's default connector. It then creates one extra NIO HTTP/1.1 connector
 * for each further distinct port. A service whose port repeats an earlier one's configures
 * nothing.
 */
package org.pentaho.adaptive.daemon.config.container;

import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.catalina.connector.Connector;
import org.pentaho.adaptive.daemon.config.MessageLoader;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.embedded.ConfigurableEmbeddedServletContainer;
import org.springframework.boot.context.embedded.EmbeddedServletContainerCustomizer;
import org.springframework.boot.context.embedded.tomcat.TomcatConnectorCustomizer;
import org.springframework.boot.context.embedded.tomcat.TomcatEmbeddedServletContainerFactory;
import org.springframework.stereotype.Component;

/**
 * EmbeddedServletContainerCustomizer that supports multiple ConnectorConfigService instances
 */
@Component
public class ContainerConfig implements EmbeddedServletContainerCustomizer {
  private static final MessageLoader MESSAGE_LOADER = new MessageLoader( ContainerConfig.class );

  /**
   * Spring fills this with every ConnectorConfigService bean, and the list order decides which
   * service gets the default connector.
   */
  private final List<ConnectorConfigService> connectorConfigService;

  private static final String EXPECTED_TOMCAT_EMBEDDED_SRVLET_CONTAINER =
    "ContainerConfig.ExpectedTomcatEmbeddedServletContainer";
  private static final String NO_SRV_DAEMON_DEFINED = "ContainerConfig.NoDaemonServicesDefined";

  @Autowired
  public ContainerConfig( final List<ConnectorConfigService> connectorConfigService ) {
    this.connectorConfigService = connectorConfigService;
  }

  @Override public void customize( final ConfigurableEmbeddedServletContainer container ) {
    // Only the Tomcat factory is accepted, because the cast and addAdditionalTomcatConnectors
    // below need it.
    Preconditions
      .checkArgument( container instanceof TomcatEmbeddedServletContainerFactory, MESSAGE_LOADER
        .get( EXPECTED_TOMCAT_EMBEDDED_SRVLET_CONTAINER ) );
    Preconditions.checkNotNull( connectorConfigService );
    final List<ConnectorConfigService> applicableConnectorConfigServices = connectorConfigService.stream()
      .filter( ConnectorConfigService::shouldApply ).collect( Collectors.toList() );
    // Startup fails here when no service is enabled, for example with SSL off and the HTTP port at
    // 0.
    Preconditions.checkArgument( applicableConnectorConfigServices.size() > 0,
      MESSAGE_LOADER.get( NO_SRV_DAEMON_DEFINED ) );

    // first apply the first connector to the default/standard connector.
    final TomcatEmbeddedServletContainerFactory tomcatContainer =
      (TomcatEmbeddedServletContainerFactory) container;
    // The lambda runs only when Tomcat builds its default connector, and index 0 exists because of
    // the size check above.
    tomcatContainer.addConnectorCustomizers(
      new TomcatConnectorCustomizer[] { connector ->
        applicableConnectorConfigServices.get( 0 )
          .apply( container, connector )
      } );

    // if additional ports are required, add them
    final int numberPortsRequired =
      (int) applicableConnectorConfigServices.stream().map( ConnectorConfigService::port ).distinct().count();
    // Set.add returns false for a repeated port, so the filter keeps the first service per port,
    // in list order.
    final Set<Object> seenPorts = new HashSet<>();
    final List<ConnectorConfigService> distinctPortServices = applicableConnectorConfigServices.stream()
      .filter( s -> seenPorts.add( s.port() ) ).collect( Collectors.toList() );
    // Starting at 1 skips the port the default connector serves. With SSL on 8443 and HTTP on
    // 8080, i is only 1, so one connector is added. If both use 8443, nothing is added.
    IntStream.range( 1, numberPortsRequired ).forEach( i -> {
      Connector connector = new Connector( "org.apache.coyote.http11.Http11NioProtocol" );
      tomcatContainer.addAdditionalTomcatConnectors( connector );
      distinctPortServices.get( i ).apply( container, connector );
    } );
  }
}
