// Stand-in for the host's remote-execution client configurator: with a keytab and a principal it
// logs in to Kerberos and adds a SPNEGO "Authorization: Negotiate" header to the web socket
// handshake; without them it leaves the handshake as it is.
package org.pentaho.di.trans.ael.websocket;

import java.net.URI;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.websocket.ClientEndpointConfig;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * beforeRequest leaves the headers untouched unless both keytab and principal are non-empty;
 * otherwise negotiateToken logs in through an in-memory JAAS entry for the Kerberos login module,
 * builds a SPNEGO context for "HTTP@" plus the URI host inside Subject.doAs and Base64-encodes its
 * first token, and any failure becomes an IllegalStateException.
 */
public class SessionConfigurator extends ClientEndpointConfig.Configurator {

  private static final String SPNEGO_OID = "1.3.6.1.5.5.2";

  private final URI uri;
  private final String keytab;
  private final String principal;

  public SessionConfigurator( URI uri, String keytab, String principal ) {
    this.uri = uri;
    this.keytab = keytab;
    this.principal = principal;
  }

  @Override public void beforeRequest( Map<String, List<String>> headers ) {
    if ( keytab == null || keytab.isEmpty() || principal == null || principal.isEmpty() ) {
      return;
    }
    try {
      headers.put( "Authorization", Collections.singletonList( "Negotiate " + negotiateToken() ) );
    } catch ( Exception e ) {
      throw new IllegalStateException( "Kerberos authentication of " + principal + " failed", e );
    }
  }

  private String negotiateToken() throws Exception {
    Map<String, String> options = new HashMap<>();
    options.put( "useKeyTab", "true" );
    options.put( "keyTab", keytab );
    options.put( "principal", principal );
    options.put( "storeKey", "true" );
    options.put( "doNotPrompt", "true" );
    Configuration config = new Configuration() {
      @Override public AppConfigurationEntry[] getAppConfigurationEntry( String name ) {
        return new AppConfigurationEntry[] { new AppConfigurationEntry( "com.sun.security.auth.module.Krb5LoginModule",
          AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options ) };
      }
    };
    LoginContext login = new LoginContext( "", new Subject(), null, config );
    login.login();
    return Subject.doAs( login.getSubject(), (PrivilegedExceptionAction<String>) () -> {
      GSSManager manager = GSSManager.getInstance();
      GSSName server = manager.createName( "HTTP@" + uri.getHost(), GSSName.NT_HOSTBASED_SERVICE );
      GSSContext context = manager.createContext( server, new Oid( SPNEGO_OID ), null, GSSContext.DEFAULT_LIFETIME );
      byte[] token = context.initSecContext( new byte[ 0 ], 0, 0 );
      context.dispose();
      return Base64.getEncoder().encodeToString( token );
    } );
  }
}
