// Stand-in for the ETL host's check remark (host API, not served by any registry).
package org.pentaho.di.core;

/** Stand-in for the ETL host's check remark (host API, not served by any registry). */
public interface CheckResultInterface {
  int TYPE_RESULT_NONE = 0;
  int TYPE_RESULT_OK = 1;
  int TYPE_RESULT_COMMENT = 2;
  int TYPE_RESULT_WARNING = 3;
  int TYPE_RESULT_ERROR = 4;

  int getType();

  String getText();
}
