package org.apache.sqoop;

/**
 * Provides vcs revision information for Sqoop.
 */
public class SqoopVersion {

  /**
   * The Sqoop build version.
   */
  public static final String VERSION = "1.4.6-cdh5.5.0";

  /**
   * The revision number for the Sqoop build.
   */
  public static final String GIT_HASH = "";

  /**
   * The user that compiled Sqoop.
   */
  public static final String COMPILE_USER = "jenkins";

  /**
   * Date on which Sqoop was compiled.
   */
  public static final String COMPILE_DATE = "Mon Nov 16 12:29:00 PST 2015";

  /**
   * Return Sqoop version information.
   */
  @Override
  public String toString() {
    // These are compile-time constants, so callers inline them and must be recompiled after a
    // change; fields a subclass redeclares never appear here.
    return "Sqoop " + VERSION + "\n"
           + "git commit id " + GIT_HASH + "\n"
           + "Compiled by " + COMPILE_USER + " on " + COMPILE_DATE + "\n";
  }
}
