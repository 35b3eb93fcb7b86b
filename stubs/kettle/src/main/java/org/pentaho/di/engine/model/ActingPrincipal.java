// Stand-in for the host's engine model: the user a run acts for; "anonymous" when nobody signed in.
package org.pentaho.di.engine.model;

import java.io.Serializable;
import java.security.Principal;
import java.util.Objects;

public class ActingPrincipal implements Principal, Serializable {

  private static final long serialVersionUID = 1735102541869346201L;

  public static final ActingPrincipal ANONYMOUS = new ActingPrincipal( "anonymous" );

  private final String name;

  public ActingPrincipal( String name ) {
    this.name = name;
  }

  @Override public String getName() {
    return name;
  }

  @Override public boolean equals( Object o ) {
    return o instanceof ActingPrincipal && Objects.equals( name, ( (ActingPrincipal) o ).name );
  }

  @Override public int hashCode() {
    return Objects.hashCode( name );
  }

  @Override public String toString() {
    return "ActingPrincipal{" + name + "}";
  }
}
