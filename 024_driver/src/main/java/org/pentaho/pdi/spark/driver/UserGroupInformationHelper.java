/*
 * Chooses the Hadoop identity to run as: a keytab login, optionally wrapped as a proxy for the
 * acting principal, or the current user when the principal or keytab is missing.
 */
package org.pentaho.pdi.spark.driver;

import com.google.common.base.Strings;

import java.io.IOException;
import java.security.Principal;

import org.apache.hadoop.security.UserGroupInformation;
import org.pentaho.di.engine.model.ActingPrincipal;
import org.pentaho.di.i18n.BaseMessages;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserGroupInformationHelper {

  private static Class<?> PKG = UserGroupInformationHelper.class;

  private static final Logger LOG = LoggerFactory.getLogger( UserGroupInformationHelper.PKG );

  private static final String EXECUTING_UGI = "UserGroupInformationHelper.ExecutingUGI";

  public static UserGroupInformation getUserGroupInformation( String kerbPrincipal, String kerbKeyTab,
                                                              Principal actingPrinc, boolean disableProxyUser )
    throws IOException {
    UserGroupInformation ugi;
    if ( !Strings.isNullOrEmpty( kerbPrincipal ) && !Strings.isNullOrEmpty( kerbKeyTab ) ) {
      // Returns a separate UGI for the keytab login rather than replacing the process-wide login
      // user.
      ugi = UserGroupInformation.loginUserFromKeytabAndReturnUGI( kerbPrincipal, kerbKeyTab );
      // Proxy as the acting principal unless proxying is disabled or the principal is anonymous
      if ( !disableProxyUser && !ActingPrincipal.ANONYMOUS.equals( actingPrinc ) ) {
        // The proxy keeps the keytab user as its real user, so the cluster authenticates with the
        // keytab and authorizes as the acting principal.
        ugi = UserGroupInformation.createProxyUser( actingPrinc.getName(), ugi );
      }
    } else {
      // A keytab login needs both values to be non-empty; otherwise the JVM's current Hadoop user
      // is used and the proxy flag is ignored.
      ugi = UserGroupInformation.getCurrentUser();
    }
    LOG.debug( BaseMessages.getString( PKG, EXECUTING_UGI, ugi.toString() ) );
    return ugi;
  }

}
