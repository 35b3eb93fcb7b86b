// Stand-in for the ETL host's built-in "get records from stream" step settings (the first step of a
// sub-transformation run per batch or per group of rows): the fields of the records it hands on, read like
// those of "get rows from result". Only the Spark engine runs this step type here.
package org.pentaho.di.trans.steps.recordsfromstream;

import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.trans.steps.rowsfromresult.RowsFromResultMeta;

@Step( id = "RecordsFromStream", name = "Get records from stream", categoryDescription = "Streaming" )
public class RecordsFromStreamMeta extends RowsFromResultMeta {
}
