// Stand-in for the ETL host's sort-step record of a row read back from a temporary file.
package org.pentaho.di.trans.steps.sort;

/**
 * The project only names the type: 011's Data class keeps lists of it and a comparator over it.
 */
public class RowTempFile {
}
