// Stand-in for the host's command-line option of its batch runners: an option fills a
// StringBuilder with its value. Syntax: -name=value or /name:value, also -name value; a yes/no
// option given bare (-name) gets "Y".
package org.pentaho.di.pan;

import java.util.List;

import org.pentaho.di.core.logging.LogChannelInterface;

public class CommandLineOption {

  private final String option;
  private final String description;
  private final StringBuilder argument;
  private final boolean yesNo;
  private final boolean hidden;

  public CommandLineOption( String option, String description, StringBuilder argument ) {
    this( option, description, argument, false, false );
  }

  public CommandLineOption( String option, String description, StringBuilder argument, boolean yesNo,
                            boolean hidden ) {
    this.option = option;
    this.description = description;
    this.argument = argument;
    this.yesNo = yesNo;
    this.hidden = hidden;
  }

  /** Prints the options that are not hidden, one a line, with their descriptions. */
  public static void printUsage( CommandLineOption[] options ) {
    System.out.println( "Options:" );
    for ( CommandLineOption option : options ) {
      if ( !option.hidden ) {
        System.out.println( String.format( "  -%-20s %s", option.option + ( option.yesNo ? "" : "=<value>" ),
          option.description ) );
      }
    }
  }

  /**
   * Fills the options from the arguments. An unknown option or one without its value is logged,
   * the usage printed, and false returned.
   */
  public static boolean parseArguments( List<String> args, CommandLineOption[] options, LogChannelInterface log ) {
    for ( int i = 0; i < args.size(); i++ ) {
      String arg = args.get( i );
      String name = null;
      String value = null;
      if ( arg.startsWith( "-" ) || arg.startsWith( "/" ) ) {
        String body = arg.substring( arg.startsWith( "--" ) ? 2 : 1 );
        int sep = arg.startsWith( "/" ) ? body.indexOf( ':' ) : body.indexOf( '=' );
        name = sep < 0 ? body : body.substring( 0, sep );
        value = sep < 0 ? null : body.substring( sep + 1 );
      }
      CommandLineOption match = find( options, name );
      if ( match == null ) {
        return fail( log, "Unknown option: " + arg, options );
      }
      if ( value == null ) {
        if ( match.yesNo ) {
          value = "Y";
        } else if ( i + 1 < args.size() ) {
          value = args.get( ++i );
        } else {
          return fail( log, "Option " + arg + " needs a value", options );
        }
      }
      match.argument.setLength( 0 );
      match.argument.append( value );
    }
    return true;
  }

  private static CommandLineOption find( CommandLineOption[] options, String name ) {
    for ( CommandLineOption option : options ) {
      if ( option.option.equalsIgnoreCase( name ) ) {
        return option;
      }
    }
    return null;
  }

  private static boolean fail( LogChannelInterface log, String message, CommandLineOption[] options ) {
    if ( log != null ) {
      log.logError( message );
    }
    printUsage( options );
    return false;
  }
}
