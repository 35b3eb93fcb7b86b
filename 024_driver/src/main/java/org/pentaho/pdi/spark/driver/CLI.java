/*
 * Turns command-line arguments into typed settings for the driver. Five CommandLineOption entries
 * are bound to five StringBuilder buffers, and parse fills those buffers through
 * CommandLineOption. The getters then read the buffers on every call and apply defaults: an empty
 * path becomes absent, the engine id falls back to "spark", the log level falls back to BASIC, and
 * the flags are true only for "Y". Call parse before reading any value, because until then every
 * getter sees empty buffers.
 */
package org.pentaho.pdi.spark.driver;

import com.google.common.base.Enums;
import com.google.common.base.Strings;

import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.pentaho.di.core.logging.LogChannel;
import org.pentaho.di.engine.api.reporting.LogLevel;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.pan.CommandLineOption;

/**
 * a helper class to make parsing CLI args a little clearer
 * implements a light wrapper around CommandLineOption
 */
public class CLI {
  /**
   * The class whose message bundle BaseMessages uses to look up the option descriptions below.
   */
  private static final Class<?> PKG = CLI.class;
  /**
   * The engine id that getEngine returns when no engineId value was supplied.
   */
  private static final String SPARK = "spark";

  /**
   * The only text that getBoolean treats as true; the match is exact and case-sensitive, so "y" or
   * "yes" gives false.
   */
  private static final String Y_UPPER = "Y";

  // OPTIONS
  private static final String CMD_LINE_OPT_KTR_FILE = "ktrFile";
  /**
   * Option names handed to CommandLineOption for matching and usage output.
   */
  private static final String CMD_LINE_OPT_ENGINE_ID = "engineId";
  private static final String CMD_LINE_OPT_LOG_LEVEL = "logLevel";
  private static final String CMD_LINE_OPT_RUN_IN_DRIVER = "runInDriver";
  private static final String CMD_LINE_OPT_KEEP_ALIVE = "keepAlive";

  // OPTION DESCRIPTIONS
  private static final String KTR_FILE = "CLI.KtrFile";
  /**
   * Message keys that BaseMessages turns into the option descriptions; they are resolved once,
   * when the options array is built.
   */
  private static final String PLUGIN_ID = "CLI.PluginId";
  private static final String LOG_LEVEL = "CLI.LogLevel";
  private static final String RUN_IN_DRIVER = "CLI.RunInDriver";
  private static final String KEEP_PRC_RUNNING = "CLI.KeepProcessRunning";

  /**
   * The buffers are shared with the CommandLineOption entries and read by the getters, so each
   * must stay the same object for the life of the instance.
   */
  private final StringBuilder ktrFile = new StringBuilder();
  private final StringBuilder engine = new StringBuilder();
  private final StringBuilder logLevel = new StringBuilder();
  private final StringBuilder keepAlive = new StringBuilder();
  private final StringBuilder runInDriver = new StringBuilder();
  private final CommandLineOption[] options = {
    new CommandLineOption(CMD_LINE_OPT_KTR_FILE, BaseMessages.getString( PKG, KTR_FILE), ktrFile),
    new CommandLineOption(CMD_LINE_OPT_ENGINE_ID, BaseMessages.getString( PKG, PLUGIN_ID), engine),
    new CommandLineOption(CMD_LINE_OPT_LOG_LEVEL, BaseMessages.getString( PKG, LOG_LEVEL), logLevel),
    // Any value other than "Y" is interpreted as boolean false.
    new CommandLineOption(CMD_LINE_OPT_RUN_IN_DRIVER, BaseMessages.getString( PKG, RUN_IN_DRIVER), runInDriver, true,
      false ),
    new CommandLineOption(CMD_LINE_OPT_KEEP_ALIVE, BaseMessages.getString( PKG, KEEP_PRC_RUNNING), keepAlive, true, true )};

  /**
   * @see CommandLineOption#printUsage(CommandLineOption[])
   */
  public void printUsage() {
    CommandLineOption.printUsage(options);
  }

  /**
   * @see CommandLineOption#parseArguments(List, CommandLineOption[], LogChannel)
   */
  public boolean parse( List<String> args ) {
    // Clearing first keeps a second parse from leaving values behind from an earlier one in the
    // shared buffers.
    reset();
    // Returns the CommandLineOption result as it is; the LogChannel is created with this instance
    // as its subject.
    return CommandLineOption.parseArguments( args, options, new LogChannel( this ) ); // pass a real LogChannel
  }

  private void reset() {
    // setLength(0) empties each buffer in place; putting new builders in their place would cut the
    // options off from the getters.
    Stream.of( ktrFile, engine, logLevel, runInDriver, keepAlive ).forEach( b -> b.setLength( 0 ) );
  }

  public Optional<String> getKtrPath() {
    // emptyToNull turns an empty buffer into Optional.empty, so an unset path reads as absent
    // rather than as "".
    return Optional.of( ktrFile.toString() )
                   .map( Strings::emptyToNull );
  }

  public Optional<File> getKtrFile() {
    // Empty when no path was given, or when the path is not an existing regular file, such as a
    // directory or a missing file.
    return getKtrPath()
            .map( File::new )
            .filter( File::isFile );
  }

  public String getEngine() {
    // Any non-empty value passes through without checking; only an empty buffer becomes "spark".
    return Optional.of( engine.toString() )
                   .map( Strings::emptyToNull )
                   .orElse( SPARK );
  }

  /**
   * getIfPresent matches constant names exactly, so an empty, misspelled or differently-cased name
   * also ends in BASIC.
   */
  public LogLevel getLogLevel() {
    // fall back to "BASIC" if the logLevel value is not a valid LogLevel
    return Enums.getIfPresent( LogLevel.class, Strings.nullToEmpty( logLevel.toString() ) ).or( LogLevel.BASIC );
  }

  public boolean keepAlive() {
    // True only when the keepAlive text is exactly "Y".
    return getBoolean( keepAlive.toString() );
  }

  public boolean runInDriver() {
    // True only when the runInDriver text is exactly "Y".
    return getBoolean( runInDriver.toString() );
  }

  private boolean getBoolean( String s ) {
    // Optional.of needs a non-null value, which holds because both callers pass
    // StringBuilder.toString(); filter keeps the value only when it equals "Y".
    return Optional.of( s )
                   .filter( Predicate.isEqual( Y_UPPER ) )
                   .isPresent();
  }
}
