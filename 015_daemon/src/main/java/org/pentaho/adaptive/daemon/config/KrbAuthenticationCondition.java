/*
 * Spring condition that enables the Kerberos beans in WebSecurityConfig only when the HTTP keytab
 * and principal are both configured.
 */
package org.pentaho.adaptive.daemon.config;

import com.google.common.base.Strings;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class KrbAuthenticationCondition implements Condition {

  @Override
  public boolean matches( ConditionContext conditionContext, AnnotatedTypeMetadata annotatedTypeMetadata ) {
    String httpSecurityKeytabLocation =
        conditionContext.getEnvironment().getProperty( "http.security.keytabLocation" ); 
    String httpSecurityPrincipal =
        conditionContext.getEnvironment().getProperty( "http.security.principal" ); 
    // Both values must be non-null and non-empty. For example, a keytab path with a blank
    // principal yields false, and every Kerberos bean is skipped.
    return ( ( !Strings.isNullOrEmpty( httpSecurityKeytabLocation )
      && !Strings.isNullOrEmpty( httpSecurityPrincipal ) ) );
  }
}
