// Stand-in for the host's Kafka consumer output field: which part of a record it holds (key, message, topic,
// partition, offset, timestamp), its output name and its type, with the Kafka deserializer of that type.
package org.pentaho.big.data.kettle.plugins.kafka;

import org.pentaho.di.core.row.ValueMetaInterface;

public class KafkaConsumerField {

  public enum Name {
    KEY, MESSAGE, TOPIC, PARTITION, OFFSET, TIMESTAMP
  }

  /** Types a key or a message can be read as; partition, offset and timestamp are always Integer. */
  public enum Type {
    String( ValueMetaInterface.TYPE_STRING, "org.apache.kafka.common.serialization.StringDeserializer" ),
    Integer( ValueMetaInterface.TYPE_INTEGER, "org.apache.kafka.common.serialization.LongDeserializer" ),
    Number( ValueMetaInterface.TYPE_NUMBER, "org.apache.kafka.common.serialization.DoubleDeserializer" ),
    Binary( ValueMetaInterface.TYPE_BINARY, "org.apache.kafka.common.serialization.ByteArrayDeserializer" );

    private final int valueMetaType;
    private final String kafkaDeserializerClass;

    Type( int valueMetaType, String kafkaDeserializerClass ) {
      this.valueMetaType = valueMetaType;
      this.kafkaDeserializerClass = kafkaDeserializerClass;
    }

    public int getValueMetaInterfaceType() {
      return valueMetaType;
    }

    /** class name, as the Kafka consumer's key.deserializer / value.deserializer settings take it */
    public String getKafkaDeserializerClass() {
      return kafkaDeserializerClass;
    }
  }

  private final Name kafkaName;
  private String outputName;
  private Type outputType;

  public KafkaConsumerField( Name kafkaName, String outputName, Type outputType ) {
    this.kafkaName = kafkaName;
    this.outputName = outputName;
    this.outputType = outputType;
  }

  public Name getKafkaName() {
    return kafkaName;
  }

  public String getOutputName() {
    return outputName;
  }

  public void setOutputName( String outputName ) {
    this.outputName = outputName;
  }

  public Type getOutputType() {
    return outputType;
  }

  public void setOutputType( Type outputType ) {
    this.outputType = outputType;
  }
}
