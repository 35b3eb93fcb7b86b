/*
 * Maps the path /401 straight to the view named 401 without a controller. WebSecurityConfig uses
 * this path as its Kerberos error page.
 */
package org.pentaho.adaptive.daemon;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.ViewControllerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

@Configuration
public class MvcConfig extends WebMvcConfigurerAdapter {

  private static final String ERROR_PAGE_CTRL = "/401";
  private static final String ERROR_PAGE_VIEW = "401";

  @Override
  public void addViewControllers( ViewControllerRegistry registry ) {
    // Without this mapping, the forward to /401 from the SPNEGO entry point would find no handler.
    registry.addViewController( ERROR_PAGE_CTRL ).setViewName( ERROR_PAGE_VIEW );
  }
}
