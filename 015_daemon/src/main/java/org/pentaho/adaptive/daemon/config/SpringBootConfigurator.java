package org.pentaho.adaptive.daemon.config;

import javax.websocket.server.ServerEndpointConfig;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class SpringBootConfigurator extends ServerEndpointConfig.Configurator implements ApplicationContextAware {

  /**
   * Static because the websocket container creates its own configurator instances. Only the
   * Spring-managed one receives the context, so the others read it from here. volatile makes the
   * write visible across threads.
   */
  private static volatile BeanFactory context;

  //Since the configurator is instantiated by the websocket server (i.e. tomcat),
  //it isn't easy to get the endpoint that we want (the one from
  //our spring context) injected into it.  We solve this by taking advantage of
  //getEndpointInstance() which is fully accessable to us.  It is called by the
  //server to get an instance of the configured endpoint.
  public <T> T getEndpointInstance( Class<T> clazz ) throws InstantiationException {
    // context stays null until Spring sets it, so a call before that throws NullPointerException.
    return context.getBean( clazz );
  }

  @Override
  public void setApplicationContext( final ApplicationContext applicationContext ) throws BeansException {
    context = applicationContext;
  }
}
