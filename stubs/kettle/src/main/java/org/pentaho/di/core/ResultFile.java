// Stand-in for the ETL host's result file entry (host API, not served by any registry).
package org.pentaho.di.core;

/** Stand-in for the ETL host's result file entry (host API, not served by any registry). */
public class ResultFile {
  public static final int FILE_TYPE_GENERAL = 0;

  private int type;
  private String file;
  private String originParent;
  private String origin;

  public ResultFile(int type, String file, String originParent, String origin) {
    this.type = type;
    this.file = file;
    this.originParent = originParent;
    this.origin = origin;
  }
}
