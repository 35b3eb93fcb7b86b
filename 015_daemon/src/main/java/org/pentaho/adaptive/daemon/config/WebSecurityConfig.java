/*
 * Sets up HTTP security for the daemon in one of two modes, chosen by whether both
 * http.security.keytabLocation and http.security.principal are set. When either is missing,
 * configure only adds a rule for the root path. When both are set, it adds SPNEGO/Kerberos
 * authentication: a filter reads Negotiate tokens, and two providers are registered on the global
 * authentication manager. The Kerberos beans are guarded by KrbAuthenticationCondition, which
 * tests the same two properties. configure and configureGlobal therefore only call those bean
 * methods when the beans exist.
 */
package org.pentaho.adaptive.daemon.config;

import com.google.common.base.Strings;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.security.SecurityAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.FileSystemResource;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.kerberos.authentication.KerberosAuthenticationProvider;
import org.springframework.security.kerberos.authentication.KerberosServiceAuthenticationProvider;
import org.springframework.security.kerberos.authentication.sun.SunJaasKerberosClient;
import org.springframework.security.kerberos.authentication.sun.SunJaasKerberosTicketValidator;
import org.springframework.security.kerberos.web.authentication.SpnegoAuthenticationProcessingFilter;
import org.springframework.security.kerberos.web.authentication.SpnegoEntryPoint;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;

@Configuration
@EnableWebSecurity
@EnableAutoConfiguration( exclude = SecurityAutoConfiguration.class )
public class WebSecurityConfig extends WebSecurityConfigurerAdapter {

  /**
   * Must match the path mapped to the 401 view in MvcConfig.
   */
  private static final String ERROR_PAGE = "/401";
  private static final String SLASH = "/";

  /**
   * Both properties default to null. configure, configureGlobal and KrbAuthenticationCondition
   * each test them for null and empty the same way.
   */
  @Value( "${http.security.keytabLocation:#{null}}" )
  private String httpSecurityKeytabLocation;

  @Value( "${http.security.principal:#{null}}" )
  private String httpSecurityPrincipal;

  @Value( "${http.security.debug:false}" )
  private boolean httpSecurityDebug;

  @Override
  protected void configure( HttpSecurity http ) throws Exception {
    if ( !Strings.isNullOrEmpty( httpSecurityKeytabLocation )
      && !Strings.isNullOrEmpty( httpSecurityPrincipal ) ) {
      krbAuthConfig( http );
    } else {
      noAuthConfig( http );
    }
  }

  /**
   * Only the root path gets a rule here: no entry point, filter or authentication requirement is
   * added.
   */
  private void noAuthConfig( HttpSecurity http ) throws Exception {
    http.authorizeRequests()
        .antMatchers( SLASH ).permitAll();
  }

  private void krbAuthConfig( HttpSecurity http ) throws Exception {
    // Unauthenticated requests go to the SpnegoEntryPoint, which forwards to /401. That page is
    // permitted, so the forward does not itself require authentication. Every other request must
    // be authenticated.
    http.exceptionHandling().authenticationEntryPoint( spnegoEntryPoint() )
        .and()
        .authorizeRequests()
        .antMatchers( ERROR_PAGE ).permitAll()
        .anyRequest().authenticated()
        .and()
        .addFilterBefore( spnegoAuthenticationProcessingFilter( authenticationManagerBean() ),
          BasicAuthenticationFilter.class );
  }

  @Autowired
  public void configureGlobal( AuthenticationManagerBuilder auth ) {
    // Repeats the condition's test, because kerberosAuthenticationProvider and
    // kerberosServiceAuthenticationProvider are conditional beans. Calling them when the condition
    // is false would ask for beans that were never registered.
    if ( httpSecurityKeytabLocation != null
      && httpSecurityPrincipal != null
      && !httpSecurityKeytabLocation.isEmpty()
      && !httpSecurityPrincipal.isEmpty() ) {
      auth.authenticationProvider( kerberosAuthenticationProvider() );
      auth.authenticationProvider( kerberosServiceAuthenticationProvider() );
    }
  }

  @Bean
  @Conditional( KrbAuthenticationCondition.class )
  public KerberosAuthenticationProvider kerberosAuthenticationProvider() {
    KerberosAuthenticationProvider provider = new KerberosAuthenticationProvider();
    // This provider checks a user name and password through a JAAS Kerberos client, while
    // kerberosServiceAuthenticationProvider handles SPNEGO tickets.
    SunJaasKerberosClient client = new SunJaasKerberosClient();
    client.setDebug( httpSecurityDebug );
    provider.setKerberosClient( client );
    // Through the @Configuration proxy, both providers get the same DaemonUserDetailsService
    // singleton.
    provider.setUserDetailsService( daemonUserDetailsService() );
    return provider;
  }

  @Bean
  @Conditional( KrbAuthenticationCondition.class )
  public SpnegoEntryPoint spnegoEntryPoint() {
    // The forward URL passed here is the permitted /401 page.
    return new SpnegoEntryPoint( ERROR_PAGE );
  }

  @Bean
  @Conditional( KrbAuthenticationCondition.class )
  public SpnegoAuthenticationProcessingFilter spnegoAuthenticationProcessingFilter(
    AuthenticationManager authenticationManager ) {
    SpnegoAuthenticationProcessingFilter filter = new SpnegoAuthenticationProcessingFilter();
    filter.setAuthenticationManager( authenticationManager );
    return filter;
  }

  @Bean
  @Conditional( KrbAuthenticationCondition.class )
  public KerberosServiceAuthenticationProvider kerberosServiceAuthenticationProvider() {
    KerberosServiceAuthenticationProvider provider = new KerberosServiceAuthenticationProvider();
    // The ticket validator below supplies the service principal and keytab that this provider
    // checks incoming tickets against.
    provider.setTicketValidator( sunJaasKerberosTicketValidator() );
    provider.setUserDetailsService( daemonUserDetailsService() );
    return provider;
  }

  @Bean
  @Conditional( KrbAuthenticationCondition.class )
  public SunJaasKerberosTicketValidator sunJaasKerberosTicketValidator() {
    SunJaasKerberosTicketValidator ticketValidator = new SunJaasKerberosTicketValidator();
    ticketValidator.setServicePrincipal( httpSecurityPrincipal );
    // The keytab is loaded from the file system path given in http.security.keytabLocation.
    ticketValidator.setKeyTabLocation( new FileSystemResource( httpSecurityKeytabLocation ) );
    ticketValidator.setDebug( httpSecurityDebug );
    return ticketValidator;
  }

  @Bean
  @Conditional( KrbAuthenticationCondition.class )
  public DaemonUserDetailsService daemonUserDetailsService() {
    return new DaemonUserDetailsService();
  }
}
