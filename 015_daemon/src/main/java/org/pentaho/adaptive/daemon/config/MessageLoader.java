package org.pentaho.adaptive.daemon.config;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Reads the daemon's texts from the bundle "messages/messages" of the caller's package, or of the
 * nearest parent package holding one (all daemon texts sit in org.pentaho.adaptive.daemon). The
 * arguments fill the {0}, {1}... placeholders; a key without text is returned as it is.
 */
public class MessageLoader {

  private static final String BUNDLE = "messages.messages";

  private final ResourceBundle bundle;

  public MessageLoader( Class<?> clazz ) {
    ResourceBundle found = null;
    for ( String pkg = clazz.getPackage().getName(); found == null && !pkg.isEmpty();
          pkg = pkg.contains( "." ) ? pkg.substring( 0, pkg.lastIndexOf( '.' ) ) : "" ) {
      try {
        found = ResourceBundle.getBundle( pkg + "." + BUNDLE, Locale.getDefault(), clazz.getClassLoader() );
      } catch ( MissingResourceException e ) {
        // not in this package, look in the parent one
      }
    }
    this.bundle = found;
  }

  public String get( String key, Object... args ) {
    if ( bundle == null || !bundle.containsKey( key ) ) {
      return key;
    }
    String text = bundle.getString( key );
    return args == null || args.length == 0 ? text : MessageFormat.format( text, args );
  }
}
