// Stand-in for the ETL host's step settings dialog: open() returns the step name, or null on cancel.
package org.pentaho.di.trans.step;

/** Stand-in for the ETL host's step settings dialog: open() returns the step name, or null on cancel. */
public interface StepDialogInterface {
  String open();
}
