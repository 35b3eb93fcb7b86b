/*
 * Common base for Spark operations: it wraps an engine Operation and reports that operation's id.
 * It also keeps a per-instance UUID made of the operation id, an underscore and a random UUID, so
 * two wrappers of the same operation never share a UUID.
 */
package org.pentaho.di.engine.spark.api;

import java.util.UUID;

import org.pentaho.di.engine.api.model.Operation;

public abstract class BaseSparkOperation implements SparkOperation {

  private static final long serialVersionUID = 4421916893382560199L;
  protected final Operation operation;
  protected final String operationUUID;

  protected BaseSparkOperation( Operation operation ) {
    this.operation = operation;
    this.operationUUID = generateOperationUUID( operation );
  }

  @Override public String getId() {
    return operation.getId();
  }

  @Override public String getUUID() {
    return operationUUID;
  }

  private static String generateOperationUUID( Operation operation ) {
    return operation.getId() + "_" + UUID.randomUUID();
  }
}
