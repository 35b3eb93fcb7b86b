/*
 * Maps an acting principal to the user ID that keys requests and pooled drivers. The result is the
 * principal's name, or ANONYMOUS_USER when proxy users are disabled, the principal is null or
 * anonymous, or its name is empty.
 */
package org.pentaho.adaptive.daemon.session;

import com.google.common.base.Strings;

import java.security.Principal;

import org.pentaho.adaptive.daemon.ApplicationProperties;
import org.pentaho.di.engine.model.ActingPrincipal;

public class SessionHelper {

  static final String ANONYMOUS_USER = "ANONYMOUS_USER";

  public static String getUserId( ApplicationProperties config, Principal actingPrincipal ) {
    String userId = ANONYMOUS_USER;
    if ( !config.isDisableProxyUser() && actingPrincipal != null
      && !ActingPrincipal.ANONYMOUS.equals( actingPrincipal )
      && !Strings.isNullOrEmpty( actingPrincipal.getName() ) ) {
      userId = actingPrincipal.getName();
    }
    return userId;
  }
}
