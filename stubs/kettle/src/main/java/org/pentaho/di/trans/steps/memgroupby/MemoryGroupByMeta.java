// Stand-in for the ETL host's built-in memory group by step settings: group fields
// ({@code <group><field><name/>}) and aggregates ({@code <fields><field><aggregate/><subject/><type/><valuefield/>},
// read like the group by step's, with this step's type ids); it sends the group fields and one field per
// aggregate. Only the Spark engine runs this step type here.
package org.pentaho.di.trans.steps.memgroupby;

import java.util.Arrays;
import java.util.List;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.pentaho.di.trans.steps.groupby.GroupByMeta;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

@Step( id = "MemoryGroupBy", name = "Memory group by", categoryDescription = "Statistics" )
public class MemoryGroupByMeta extends BaseStepMeta implements StepMetaInterface {

  /** Aggregate type codes as written in the .ktr; the type id is the index (no cumulative types). */
  public static final String[] typeGroupCode = { "-", "SUM", "AVERAGE", "MEDIAN", "PERCENTILE", "MIN", "MAX",
    "COUNT_ALL", "CONCAT_COMMA", "FIRST", "LAST", "FIRST_INCL_NULL", "LAST_INCL_NULL", "STD_DEV", "CONCAT_STRING",
    "COUNT_DISTINCT", "COUNT_ANY" };

  private GroupByMeta settings = new GroupByMeta();
  private int[] aggregateType = new int[ 0 ];

  public void setDefault() {
    settings.setDefault();
    aggregateType = new int[ 0 ];
  }

  public boolean isAlwaysGivingBackOneRow() {
    return settings.isAlwaysGivingBackOneRow();
  }

  public String[] getGroupField() {
    return settings.getGroupField();
  }

  public String[] getAggregateField() {
    return settings.getAggregateField();
  }

  public String[] getSubjectField() {
    return settings.getSubjectField();
  }

  public int[] getAggregateType() {
    return aggregateType;
  }

  public String[] getValueField() {
    return settings.getValueField();
  }

  public void loadXML( Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore ) throws KettleXMLException {
    // This reads every tag the group by step reads, including all_rows, add_linenr and
    // linenr_fieldname, which the host's memory group by step doesn't have, so such tags also
    // change the fields getFields gives.
    settings.loadXML( stepnode, databases, metaStore );
    List<Node> fields = XMLHandler.getNodes( XMLHandler.getSubNode( stepnode, "fields" ), "field" );
    aggregateType = new int[ fields.size() ];
    for ( int i = 0; i < aggregateType.length; i++ ) {
      aggregateType[ i ] = Math.max( 0, Arrays.asList( typeGroupCode )
        .indexOf( Const.NVL( XMLHandler.getTagValue( fields.get( i ), "type" ), "-" ).toUpperCase() ) );
    }
  }

  public String getXML() throws KettleException {
    // The XML written is the group by step's, so it also carries the all_rows and line number tags
    // the host's memory group by step doesn't write.
    return settings.getXML();
  }

  public void getFields( RowMetaInterface row, String name, RowMetaInterface[] info, StepMeta nextStep,
                         VariableSpace space, Repository repository, IMetaStore metaStore ) throws KettleStepException {
    settings.getFields( row, name, info, nextStep, space, repository, metaStore );
  }

  public Object clone() {
    MemoryGroupByMeta c = (MemoryGroupByMeta) super.clone();
    c.settings = (GroupByMeta) settings.clone();
    return c;
  }

  public StepInterface getStep( StepMeta stepMeta, StepDataInterface stepDataInterface, int cnr, TransMeta tr,
                                Trans trans ) {
    // The host's step returns its running step here; this stub always throws.
    throw new UnsupportedOperationException( "Memory group by runs on the Spark engine only" );
  }

  public StepDataInterface getStepData() {
    return new BaseStepData();
  }
}
