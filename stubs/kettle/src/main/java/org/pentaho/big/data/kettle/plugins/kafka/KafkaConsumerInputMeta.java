// Stand-in for the host's Kafka consumer step settings: how the brokers are found (a named cluster, or bootstrap
// servers given directly), consumer group, topics, extra consumer settings ("spark." ones go to Spark), the six
// output fields (key, message, topic, partition, offset, timestamp), and the sub-transformation run for each
// batch with the batch duration (BaseStreamStepMeta). The host's own consumer step is not rebuilt: this step
// type runs on the Spark engine (019 KafkaSparkOperation).
package org.pentaho.big.data.kettle.plugins.kafka;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.pentaho.big.data.kettle.plugins.kafka.KafkaConsumerField.Name;
import org.pentaho.big.data.kettle.plugins.kafka.KafkaConsumerField.Type;
import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaFactory;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.streaming.common.BaseStreamStepMeta;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

/**
 * Keeps the Kafka consumer step's connection type, cluster or bootstrap servers, group, topics,
 * extra settings and six output fields, and writes them to and reads them from step XML. The
 * output row is declared from the fields in key, message, topic, partition, offset, timestamp
 * order. loadXML keeps the current value wherever a tag is absent.
 */
@Step( id = "KafkaConsumerInput", name = "Kafka consumer", categoryDescription = "Streaming" )
public class KafkaConsumerInputMeta extends BaseStreamStepMeta {

  public enum ConnectionType {
    CLUSTER, DIRECT
  }

  private ConnectionType connectionType = ConnectionType.DIRECT;
  private String clusterName = "";
  private String directBootstrapServers = "";
  private String consumerGroup = "";
  private List<String> topics = new ArrayList<>();
  private Map<String, String> config = new LinkedHashMap<>();
  private KafkaConsumerField keyField = new KafkaConsumerField( Name.KEY, "key", Type.String );
  private KafkaConsumerField messageField = new KafkaConsumerField( Name.MESSAGE, "message", Type.String );
  private KafkaConsumerField topicField = new KafkaConsumerField( Name.TOPIC, "topic", Type.String );
  private KafkaConsumerField partitionField = new KafkaConsumerField( Name.PARTITION, "partition", Type.Integer );
  private KafkaConsumerField offsetField = new KafkaConsumerField( Name.OFFSET, "offset", Type.Integer );
  private KafkaConsumerField timestampField = new KafkaConsumerField( Name.TIMESTAMP, "timestamp", Type.Integer );

  public void setDefault() {
  }

  public ConnectionType getConnectionType() {
    return connectionType;
  }

  public String getClusterName() {
    return clusterName;
  }

  public String getDirectBootstrapServers() {
    return directBootstrapServers;
  }

  public String getConsumerGroup() {
    return consumerGroup;
  }

  public List<String> getTopics() {
    return topics;
  }

  /** Extra consumer settings, in the order given. */
  public Map<String, String> getConfig() {
    return config;
  }

  public KafkaConsumerField getKeyField() {
    return keyField;
  }

  public KafkaConsumerField getMessageField() {
    return messageField;
  }

  private List<KafkaConsumerField> fields() {
    return Arrays.asList( keyField, messageField, topicField, partitionField, offsetField, timestampField );
  }

  /** Rows of this step: key, message, topic, partition, offset, timestamp. */
  @Override public void getFields( RowMetaInterface rowMeta, String origin, RowMetaInterface[] info,
                                   StepMeta nextStep, VariableSpace space, Repository repository,
                                   IMetaStore metaStore ) throws KettleStepException {
    for ( KafkaConsumerField field : fields() ) {
      try {
        ValueMetaInterface v = ValueMetaFactory.createValueMeta( field.getOutputName(),
          field.getOutputType().getValueMetaInterfaceType(), -1, -1 );
        v.setOrigin( origin );
        rowMeta.addValueMeta( v );
      } catch ( Exception e ) {
        throw new KettleStepException( e );
      }
    }
  }

  @Override public void loadXML( Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore )
    throws KettleXMLException {
    transformationPath = value( stepnode, "transformationPath", transformationPath );
    batchDuration = value( stepnode, "batchDuration", batchDuration );
    connectionType = ConnectionType.valueOf( value( stepnode, "connectionType", connectionType.name() ) );
    clusterName = value( stepnode, "clusterName", clusterName );
    directBootstrapServers = value( stepnode, "directBootstrapServers", directBootstrapServers );
    consumerGroup = value( stepnode, "consumerGroup", consumerGroup );
    topics = new ArrayList<>();
    for ( Node topic : XMLHandler.getNodes( stepnode, "topic" ) ) {
      topics.add( XMLHandler.getNodeValue( topic ) );
    }
    config = new LinkedHashMap<>();
    for ( Node option : XMLHandler.getNodes( XMLHandler.getSubNode( stepnode, "advancedConfig" ), "option" ) ) {
      config.put( XMLHandler.getTagValue( option, "property" ), value( option, "value", "" ) );
    }
    for ( KafkaConsumerField field : fields() ) {
      Node node = XMLHandler.getSubNode( stepnode, field.getKafkaName().name().toLowerCase() + "Field" );
      if ( node != null ) {
        field.setOutputName( value( node, "name", field.getOutputName() ) );
        field.setOutputType( Type.valueOf( value( node, "type", field.getOutputType().name() ) ) );
      }
    }
  }

  private static String value( Node node, String tag, String defaultValue ) {
    String value = XMLHandler.getTagValue( node, tag );
    return value == null ? defaultValue : value;
  }

  @Override public String getXML() {
    StringBuilder xml = new StringBuilder();
    xml.append( XMLHandler.addTagValue( "transformationPath", transformationPath ) )
      .append( XMLHandler.addTagValue( "batchDuration", batchDuration ) )
      .append( XMLHandler.addTagValue( "connectionType", connectionType.name() ) )
      .append( XMLHandler.addTagValue( "clusterName", clusterName ) )
      .append( XMLHandler.addTagValue( "directBootstrapServers", directBootstrapServers ) )
      .append( XMLHandler.addTagValue( "consumerGroup", consumerGroup ) );
    for ( String topic : topics ) {
      xml.append( XMLHandler.addTagValue( "topic", topic ) );
    }
    xml.append( "<advancedConfig>" );
    config.forEach( ( property, value ) -> xml.append( "<option>" )
      .append( XMLHandler.addTagValue( "property", property, false ) )
      .append( XMLHandler.addTagValue( "value", value, false ) ).append( "</option>" ) );
    xml.append( "</advancedConfig>" );
    for ( KafkaConsumerField field : fields() ) {
      String tag = field.getKafkaName().name().toLowerCase() + "Field";
      xml.append( '<' ).append( tag ).append( '>' )
        .append( XMLHandler.addTagValue( "name", field.getOutputName(), false ) )
        .append( XMLHandler.addTagValue( "type", field.getOutputType().name(), false ) )
        .append( "</" ).append( tag ).append( '>' );
    }
    return xml.toString();
  }

  public StepInterface getStep( StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
                                TransMeta transMeta, Trans trans ) {
    // In this stub getStep returns a bare BaseStep, which has no consuming logic of its own. The
    // host's plug-in returns its Kafka consumer step here.
    return new BaseStep( stepMeta, stepDataInterface, copyNr, transMeta, trans );
  }

  public StepDataInterface getStepData() {
    return new BaseStepData();
  }
}
