// Stand-in for the ETL host's two-way password encoder contract (host API, not served by any registry):
// only the two calls of the 015 daemon (SSL passwords stored encoded in config/enc-ssl.properties).
package org.pentaho.di.core.encryption;

public interface TwoWayPasswordEncoderInterface {

  String encode( String password );

  String decode( String encodedPassword );
}
