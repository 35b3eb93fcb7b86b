// Stand-in for the ETL host's user-interface property constants (host API, not served by any registry).
package org.pentaho.di.core;

/** Stand-in for the ETL host's user-interface property constants (host API, not served by any registry). */
public class Props {
  public static final int WIDGET_STYLE_DEFAULT = 0;
  public static final int WIDGET_STYLE_FIXED = 1;
  public static final int WIDGET_STYLE_TABLE = 2;
  public static final int WIDGET_STYLE_NOTEPAD = 3;
  public static final int WIDGET_STYLE_GRAPH = 4;
  public static final int WIDGET_STYLE_TAB = 5;
  public static final int WIDGET_STYLE_TOOLBAR = 6;
}
