package org.pentaho.adaptive.daemon.config;

import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Gives the Kerberos providers the details of a user that Kerberos has already authenticated: an
 * enabled account with role USER; the password is never checked.
 */
public class DaemonUserDetailsService implements UserDetailsService {

  private static final String NOT_USED = "notUsed";
  private static final String ROLE_USER = "ROLE_USER";

  @Override
  public UserDetails loadUserByUsername( String username ) throws UsernameNotFoundException {
    return new User( username, NOT_USED, true, true, true, true, AuthorityUtils.createAuthorityList( ROLE_USER ) );
  }
}
