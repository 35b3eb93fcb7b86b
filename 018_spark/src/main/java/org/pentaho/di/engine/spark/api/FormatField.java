/*
 * Groups three descriptions of one field: the PDI side, a staging form and the Spark side. The
 * constructor's commonStateField argument becomes the staging field.
 */
package org.pentaho.di.engine.spark.api;

import java.io.Serializable;

public class FormatField implements Serializable {
  Field pdiField;
  Field stagingField;
  Field sparkField;

  public FormatField( Field pdiField, Field commonStateField, Field sparkField ) {
    this.pdiField = pdiField;
    this.stagingField = commonStateField;
    this.sparkField = sparkField;
  }

  public Field getPdiField() {
    return pdiField;
  }

  public Field getStagingField() {
    return stagingField;
  }

  public Field getSparkField() {
    return sparkField;
  }
}
