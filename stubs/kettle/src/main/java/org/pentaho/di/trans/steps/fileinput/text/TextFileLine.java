// Stand-in for the host's line read from a text file: its text, number and file (the file is the
// host's VFS file object; nothing here reads it).
package org.pentaho.di.trans.steps.fileinput.text;

public class TextFileLine {

  public final String line;
  public final long lineNumber;
  public final Object file;

  public TextFileLine( String line, long lineNumber, Object file ) {
    this.line = line;
    this.lineNumber = lineNumber;
    this.file = file;
  }
}
