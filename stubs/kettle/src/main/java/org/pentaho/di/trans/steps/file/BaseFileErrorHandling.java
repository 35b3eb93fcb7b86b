// Stand-in for the host's error settings of a file input step: whether bad lines are skipped.
package org.pentaho.di.trans.steps.file;

public class BaseFileErrorHandling implements Cloneable {

  public boolean errorIgnored;

  @Override public BaseFileErrorHandling clone() {
    BaseFileErrorHandling copy = new BaseFileErrorHandling();
    copy.errorIgnored = errorIgnored;
    return copy;
  }
}
