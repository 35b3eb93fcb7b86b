// Stand-in for the ETL host's default two-way password encoder (host API, not served by any registry):
// the encoding of Encr ("Enc:" + masked Base64), so any reversible encoding round-trips. The 015
// daemon names it as bean "passwordEncoder" in config/spring.xml.
package org.pentaho.di.core.encryption;

public class MaskedPasswordEncoder implements TwoWayPasswordEncoderInterface {

  @Override public String encode( String password ) {
    return password == null ? null : Encr.encryptPasswordIfNotUsingVariables( password );
  }

  @Override public String decode( String encodedPassword ) {
    return Encr.decryptPasswordOptionallyEncrypted( encodedPassword );
  }
}
