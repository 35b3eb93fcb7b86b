/*
 * Holds the MQInput step's settings, gives them defaults, saves them to and reads them from the
 * step's XML, and declares the single String field the step adds to each row. It also creates the
 * step object and its data object for the Kettle engine. getXML and loadXML use the same six tag
 * names, so a saved step loads back with the same values. A tag missing from the XML leaves the
 * matching String field null and the lazy flag false.
 */
package org.pentaho.di.trans.steps.mqinput;

import java.util.List;
import java.util.Map;

import org.pentaho.di.core.Counter;
import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMeta;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.w3c.dom.Node;

/**
 * Settings of the MQInput step: the RocketMQ name server, the consumer group and instance, the topic
 * and tag expression to read, and whether bodies stay raw bytes (lazy conversion).
 */
@Step(id = "MQInput", name = "MQInput", description = "Reads the messages of a RocketMQ topic",
	categoryDescription = "Input")
public class MQInputMeta extends BaseStepMeta implements StepMetaInterface {

	/** Name of the one field the step writes: the message body. */
	public static final String FIELD_NAME = "message";

	/**
	 * Host and port of the RocketMQ name server; setDefault points it at the local address on port
	 * 9876.
	 */
	private String namesrvAddr;
	private String consumerGroupName;
	private String instanceName;
	private String topic;
	/**
	 * Tag expression for the subscription; the default "*" matches every tag.
	 */
	private String subExpression;
	/**
	 * When true, getFields marks the message field with binary-string storage, so rows carry the
	 * body bytes unconverted until a later step asks for the String.
	 */
	private boolean lazyConversionActive;

	public String getNamesrvAddr() {
		return namesrvAddr;
	}

	public void setNamesrvAddr(String namesrvAddr) {
		this.namesrvAddr = namesrvAddr;
	}

	public String getConsumerGroupName() {
		return consumerGroupName;
	}

	public void setConsumerGroupName(String consumerGroupName) {
		this.consumerGroupName = consumerGroupName;
	}

	public String getInstanceName() {
		return instanceName;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public String getSubExpression() {
		return subExpression;
	}

	public void setSubExpression(String subExpression) {
		this.subExpression = subExpression;
	}

	public boolean isLazyConversionActive() {
		return lazyConversionActive;
	}

	public void setLazyConversionActive(boolean lazyConversionActive) {
		this.lazyConversionActive = lazyConversionActive;
	}

	/** Adds the message field: a String, kept as the body's raw bytes under lazy conversion. */
	@Override
	public void getFields(RowMetaInterface row, String origin, RowMetaInterface[] info, StepMeta nextStep,
		VariableSpace space) throws KettleStepException {
		ValueMetaInterface v = new ValueMeta(FIELD_NAME, ValueMetaInterface.TYPE_STRING);
		// Under lazy conversion the field stays TYPE_STRING for later steps but is stored as
		// bytes. The storage metadata, a plain String meta with the same name, tells Kettle how to
		// turn those bytes into the String when asked.
		if (lazyConversionActive) {
			v.setStorageType(ValueMetaInterface.STORAGE_TYPE_BINARY_STRING);
			v.setStorageMetadata(new ValueMeta(FIELD_NAME, ValueMetaInterface.TYPE_STRING));
		}
		// The origin records which step produced the field, for the row metadata seen downstream.
		v.setOrigin(origin);
		row.addValueMeta(v);
	}

	public void setDefault() {
		namesrvAddr = "127.0.0.1:9876";
		consumerGroupName = "kettle_consumer";
		instanceName = "DEFAULT";
		topic = "";
		subExpression = "*";
		lazyConversionActive = false;
	}

	public String getXML() {
		StringBuilder retval = new StringBuilder(300);
		retval.append("    ").append(XMLHandler.addTagValue("namesrvAddr", namesrvAddr));
		retval.append("    ").append(XMLHandler.addTagValue("consumerGroupName", consumerGroupName));
		retval.append("    ").append(XMLHandler.addTagValue("instanceName", instanceName));
		retval.append("    ").append(XMLHandler.addTagValue("topic", topic));
		retval.append("    ").append(XMLHandler.addTagValue("subExpression", subExpression));
		// The boolean form of addTagValue writes Y or N, and loadXML reads that back by comparing
		// with Y.
		retval.append("    ").append(XMLHandler.addTagValue("lazyConversionActive", lazyConversionActive));
		return retval.toString();
	}

	@Override
	public void loadXML(Node stepnode, List<DatabaseMeta> databases, Map<String, Counter> counters)
		throws KettleXMLException {
		namesrvAddr = XMLHandler.getTagValue(stepnode, "namesrvAddr");
		consumerGroupName = XMLHandler.getTagValue(stepnode, "consumerGroupName");
		instanceName = XMLHandler.getTagValue(stepnode, "instanceName");
		topic = XMLHandler.getTagValue(stepnode, "topic");
		subExpression = XMLHandler.getTagValue(stepnode, "subExpression");
		// Any value other than Y or y, including a missing tag that gives null, reads as false.
		lazyConversionActive = "Y".equalsIgnoreCase(XMLHandler.getTagValue(stepnode, "lazyConversionActive"));
	}

	public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int cnr,
		TransMeta transMeta, Trans trans) {
		// Each copy of the step gets its own MQInput; cnr is the copy number passed on unchanged.
		return new MQInput(stepMeta, stepDataInterface, cnr, transMeta, trans);
	}

	public StepDataInterface getStepData() {
		return new MQInputData();
	}
}
