// Stand-in for the host's job entry settings dialog contract: the editor builds the class named by
// JobEntryInterface.getDialogClassName() with (Shell, JobEntryInterface, Repository, JobMeta) and opens it;
// open() returns the edited entry, or null on Cancel.
package org.pentaho.di.job.entry;

public interface JobEntryDialogInterface {
	JobEntryInterface open();
}
