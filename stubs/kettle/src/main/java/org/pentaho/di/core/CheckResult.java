// Stand-in for the ETL host's check remark (host API, not served by any registry).
package org.pentaho.di.core;

import org.pentaho.di.trans.step.StepMeta;

/** Stand-in for the ETL host's check remark (host API, not served by any registry). */
public class CheckResult implements CheckResultInterface {
  private int type;
  private String text;
  private StepMeta sourceStep;

  public CheckResult(int type, String text, StepMeta sourceStep) {
    this.type = type;
    this.text = text;
    this.sourceStep = sourceStep;
  }

  public int getType() {
    return type;
  }

  public String getText() {
    return text;
  }

  public String toString() {
    return type + ": " + text;
  }
}
