// Stand-in for the host's MQTT consumer step settings: broker (host:port), topics, credentials and connection
// settings (all text, may hold variables), the names of the two output fields (message, topic), and the
// sub-transformation run for each batch with the batch duration (BaseStreamStepMeta). The host's own consumer
// step is not rebuilt: this step type runs on the Spark engine (019 MQTTSparkOperation).
package org.pentaho.di.trans.step.mqtt;

import java.util.ArrayList;
import java.util.List;

import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaString;
import org.pentaho.di.core.util.serialization.BaseSerializingMeta;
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
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

@Step( id = "MQTTConsumer", name = "MQTT consumer", categoryDescription = "Streaming" )
public class MQTTConsumerMeta extends BaseSerializingMeta {

  private String mqttServer = "";
  private List<String> topics = new ArrayList<>();
  private String username = "";
  private String password = "";
  private String cleanSession = "";
  private String qos = "0";
  private String connectionTimeout = "";
  private String keepAliveInterval = "";
  private String mqttVersion = "";
  private String msgOutputName = "message";
  private String topicOutputName = "topic";

  public void setDefault() {
  }

  public String getMqttServer() {
    return mqttServer;
  }

  public List<String> getTopics() {
    return topics;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  public String getCleanSession() {
    return cleanSession;
  }

  public String getQos() {
    return qos;
  }

  public String getConnectionTimeout() {
    return connectionTimeout;
  }

  public String getKeepAliveInterval() {
    return keepAliveInterval;
  }

  public String getMqttVersion() {
    return mqttVersion;
  }

  /** Rows of this step: the message, then its topic. */
  @Override public void getFields( RowMetaInterface rowMeta, String origin, RowMetaInterface[] info,
                                   StepMeta nextStep, VariableSpace space, Repository repository,
                                   IMetaStore metaStore ) {
    ValueMetaString message = new ValueMetaString( msgOutputName );
    message.setOrigin( origin );
    rowMeta.addValueMeta( message );
    ValueMetaString topic = new ValueMetaString( topicOutputName );
    topic.setOrigin( origin );
    rowMeta.addValueMeta( topic );
  }

  @Override public void loadXML( Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore )
    throws KettleXMLException {
    transformationPath = value( stepnode, "transformationPath", transformationPath );
    batchDuration = value( stepnode, "batchDuration", batchDuration );
    mqttServer = value( stepnode, "mqttServer", mqttServer );
    topics = new ArrayList<>();
    for ( Node topic : XMLHandler.getNodes( stepnode, "topic" ) ) {
      topics.add( XMLHandler.getNodeValue( topic ) );
    }
    username = value( stepnode, "username", username );
    password = value( stepnode, "password", password );
    cleanSession = value( stepnode, "cleanSession", cleanSession );
    qos = value( stepnode, "qos", qos );
    connectionTimeout = value( stepnode, "connectionTimeout", connectionTimeout );
    keepAliveInterval = value( stepnode, "keepAliveInterval", keepAliveInterval );
    mqttVersion = value( stepnode, "mqttVersion", mqttVersion );
    msgOutputName = value( stepnode, "messageField", msgOutputName );
    topicOutputName = value( stepnode, "topicField", topicOutputName );
  }

  private static String value( Node stepnode, String tag, String defaultValue ) {
    String value = XMLHandler.getTagValue( stepnode, tag );
    return value == null ? defaultValue : value;
  }

  @Override public String getXML() {
    StringBuilder xml = new StringBuilder();
    xml.append( XMLHandler.addTagValue( "transformationPath", transformationPath ) )
      .append( XMLHandler.addTagValue( "batchDuration", batchDuration ) )
      .append( XMLHandler.addTagValue( "mqttServer", mqttServer ) );
    for ( String topic : topics ) {
      xml.append( XMLHandler.addTagValue( "topic", topic ) );
    }
    return xml.append( XMLHandler.addTagValue( "username", username ) )
      .append( XMLHandler.addTagValue( "password", password ) )
      .append( XMLHandler.addTagValue( "cleanSession", cleanSession ) )
      .append( XMLHandler.addTagValue( "qos", qos ) )
      .append( XMLHandler.addTagValue( "connectionTimeout", connectionTimeout ) )
      .append( XMLHandler.addTagValue( "keepAliveInterval", keepAliveInterval ) )
      .append( XMLHandler.addTagValue( "mqttVersion", mqttVersion ) )
      .append( XMLHandler.addTagValue( "messageField", msgOutputName ) )
      .append( XMLHandler.addTagValue( "topicField", topicOutputName ) ).toString();
  }

  public StepInterface getStep( StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
                                TransMeta transMeta, Trans trans ) {
    // Gives a plain BaseStep that reads no messages, while the host returns its own MQTT consumer
    // step for this settings class.
    return new BaseStep( stepMeta, stepDataInterface, copyNr, transMeta, trans );
  }

  public StepDataInterface getStepData() {
    return new BaseStepData();
  }
}
