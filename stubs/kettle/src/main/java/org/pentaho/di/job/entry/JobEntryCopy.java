// Stand-in for the ETL host's placed job entry (an entry with its copy number) in a job.
package org.pentaho.di.job.entry;

/** Stand-in for the ETL host's placed job entry (an entry with its copy number) in a job. */
public class JobEntryCopy {
  private JobEntryInterface entry;
  private int nr;

  public JobEntryCopy(JobEntryInterface entry, int nr) {
    this.entry = entry;
    this.nr = nr;
  }

  public JobEntryInterface getEntry() {
    return entry;
  }

  public int getNr() {
    return nr;
  }

  public String getName() {
    return entry.getName();
  }

  public boolean isStart() {
    return entry.isStart();
  }

  public String toString() {
    return entry.getName() + "." + nr;
  }
}
