// Stand-in for the ETL host's constants and small helpers (host API, not served by any registry).
package org.pentaho.di.core;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

/** Stand-in for the ETL host's constants and small helpers (host API, not served by any registry). */
public class Const {
  public static final String CR = System.getProperty("line.separator");
  public static final int MARGIN = 4;
  public static final int FORM_MARGIN = 5;
  public static final String INTERNAL_VARIABLE_PREFIX = "Internal";
  public static final String INTERNAL_VARIABLE_JOB_NAME = "Internal.Job.Name";
  public static final String INTERNAL_VARIABLE_JOB_FILENAME_DIRECTORY = "Internal.Job.Filename.Directory";
  public static final String INTERNAL_VARIABLE_TRANSFORMATION_NAME = "Internal.Transformation.Name";
  public static final String INTERNAL_VARIABLE_TRANSFORMATION_FILENAME_DIRECTORY =
      "Internal.Transformation.Filename.Directory";

  public static String NVL(String source, String def) {
    if (source == null || source.length() == 0) {
      return def;
    }
    return source;
  }

  public static int toInt(String str, int def) {
    try {
      return Integer.parseInt(str.trim());
    } catch (Exception e) {
      return def;
    }
  }

  public static boolean isEmpty(String val) {
    return val == null || val.length() == 0;
  }

  public static String getStackTracker(Throwable e) {
    StringWriter sw = new StringWriter();
    e.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }

  public static String[] sortStrings(String[] input) {
    Arrays.sort(input);
    return input;
  }

  /**
   * Reads KETTLE_HOME only as a system property, while Kettle also checks the environment variable
   * of that name first.
   */
  public static String getKettleDirectory() {
    String home = System.getProperty("KETTLE_HOME");
    if (home == null) {
      home = System.getProperty("user.home");
    }
    return home + "/.kettle";
  }
}
