package com.wellerix.sqoop;

/**
 * Provides vcs revision information for Sqoop ({@link
 * org.apache.sqoop.SqoopVersion}).
 */
public final class SqoopVersion extends org.apache.sqoop.SqoopVersion{

  /**
   * These hide the parent's fields, but toString reads only the parent's copies, so keep both sets
   * equal.
   */
  public static final String VERSION = "1.4.6-cdh5.5.0";
  public static final String GIT_HASH = "";
  public static final String COMPILE_USER = "jenkins";
  public static final String COMPILE_DATE = "Mon Nov 16 12:29:00 PST 2015";
}
