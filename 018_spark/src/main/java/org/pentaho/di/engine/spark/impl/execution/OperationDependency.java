package org.pentaho.di.engine.spark.impl.execution;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.apache.spark.api.java.JavaRDD;
import org.pentaho.di.engine.api.model.Row;
import org.pentaho.di.engine.spark.api.SparkOperation;

/**
 * A Future of JavaRDD<Row> to be used to model a dependency between a preceding SparkOperation(from) and it's successor
 * (to)
 */
public class OperationDependency extends CompletableFuture<JavaRDD<Row>> {
  private static final String FROM_CONST = "from";
  private static final String TO_CONST = "to";

  /**
   * The type is stored as given and may be null.
   */
  private final String type;

  private final SparkOperation from;

  private final SparkOperation to;

  public OperationDependency( final SparkOperation from, final SparkOperation to, final String type ) {
    // from and to must not be null; a null argument throws NullPointerException here.
    this.from = Objects.requireNonNull( from );
    this.to = Objects.requireNonNull( to );
    this.type = type;
  }

  /**
   * Return the dependency Type
   *
   * @return the dependency type
   */
  public String getType() {
    return type;
  }

  /**
   * Returns the SparkOperation that generate the JavaRDD production
   *
   * @return the SparkOperation
   */
  public SparkOperation getFrom() {
    return from;
  }

  /**
   * Returns the SparkOperation that consume the JavaRDD production
   *
   * @return the SparkOperation
   */
  public SparkOperation getTo() {
    return to;
  }

  @Override public String toString() {
    // Only from and to are printed; the type and whether the future has completed are left out.
    return com.google.common.base.Objects.toStringHelper( this ).add( FROM_CONST, from ).add( TO_CONST, to )
      .toString();

  }
}
