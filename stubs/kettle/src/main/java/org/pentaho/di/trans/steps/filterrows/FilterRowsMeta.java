// Stand-in for the ETL host's built-in filter rows step settings: the condition ({@code <compare><condition>})
// and the steps that get the rows meeting it ({@code <send_true_to>}) and the others ({@code <send_false_to>}).
// The rows pass unchanged. Only the Spark engine runs this step type here.
package org.pentaho.di.trans.steps.filterrows;

import java.util.List;

import org.pentaho.di.core.Condition;
import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

@Step( id = "FilterRows", name = "Filter rows", categoryDescription = "Flow" )
public class FilterRowsMeta extends BaseStepMeta implements StepMetaInterface {

  private Condition condition = new Condition();
  private String trueStepname;
  private String falseStepname;

  public void setDefault() {
    condition = new Condition();
    trueStepname = null;
    falseStepname = null;
  }

  public Condition getCondition() {
    return condition;
  }

  public String getTrueStepname() {
    return trueStepname;
  }

  public String getFalseStepname() {
    return falseStepname;
  }

  public void loadXML( Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore ) throws KettleXMLException {
    trueStepname = XMLHandler.getTagValue( stepnode, "send_true_to" );
    falseStepname = XMLHandler.getTagValue( stepnode, "send_false_to" );
    Node compare = XMLHandler.getSubNode( XMLHandler.getSubNode( stepnode, "compare" ), Condition.XML_TAG );
    condition = compare == null ? new Condition() : new Condition( compare );
  }

  public String getXML() throws KettleException {
    return XMLHandler.addTagValue( "send_true_to", trueStepname ) + XMLHandler.addTagValue( "send_false_to",
      falseStepname ) + "<compare>" + condition.getXML() + "</compare>";
  }

  public Object clone() {
    FilterRowsMeta c = (FilterRowsMeta) super.clone();
    c.condition = (Condition) condition.clone();
    return c;
  }

  public StepInterface getStep( StepMeta stepMeta, StepDataInterface stepDataInterface, int cnr, TransMeta tr,
                                Trans trans ) {
    // The host's filter rows step returns its running step here; this stub throws for every call
    // instead.
    throw new UnsupportedOperationException( "Filter rows runs on the Spark engine only" );
  }

  public StepDataInterface getStepData() {
    // The host's step gives its own filter rows data object; this stub gives a plain BaseStepData.
    return new BaseStepData();
  }
}
