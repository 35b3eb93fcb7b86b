/*
 * Starts the Spring Boot application and registers the websocket endpoints as Spring beans.
 * ServerEndpointExporter registers those endpoint beans with the websocket container.
 * SpringBootConfigurator receives the application context, so the container's endpoint lookups
 * return these same Spring-managed instances.
 */
package org.pentaho.adaptive.daemon;

import org.pentaho.adaptive.daemon.config.SpringBootConfigurator;
import org.pentaho.adaptive.daemon.spark.RequestServerEndpoint;
import org.pentaho.adaptive.daemon.temp.GreetingEndpoint;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.socket.server.standard.ServerEndpointExporter;

@SpringBootApplication
public class DaemonMain {

  public static void main( String[] args ) {
    SpringApplication.run( DaemonMain.class, args );
  }

  @Bean
  public RequestServerEndpoint requestServerEndpoint() {
    return new RequestServerEndpoint();
  }

  @Bean
  public GreetingEndpoint greetingEndpoint() {
    return new GreetingEndpoint();
  }

  @Bean
  public ServerEndpointExporter endpointExporter() {
    return new ServerEndpointExporter();
  } 

  /**
   * SpringBootConfigurator keeps the context in a static field, so this bean must be created
   * before the container asks it for endpoint instances.
   */
  @Bean
  public SpringBootConfigurator springBootConfigurator() {
    return new SpringBootConfigurator();
  }
}
