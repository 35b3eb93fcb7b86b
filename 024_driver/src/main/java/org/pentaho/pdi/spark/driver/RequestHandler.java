/*
 * A unit of work the driver runs, identified by its request id.
 */
package org.pentaho.pdi.spark.driver;

public interface RequestHandler {
  String getRequestId();
  void execute();
}
