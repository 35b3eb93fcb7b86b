/*
 * Builds a DB2 DatabaseMeta with an empty port and checks three things: it resolves to
 * CustomDB2DatabaseMeta, its URL uses port 50000, and its truncate statements are plain TRUNCATE
 * TABLE, schema-qualified only when a schema is given.
 */
package org.pentaho.di.core.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CustomDB2DatabaseMetaTest {

  @Test
  void db2TypeResolvesToTheCustomMetaAndTruncatesWithoutImmediate() throws Exception {
    DatabaseMeta meta = new DatabaseMeta("db2", "DB2", "Native", "db2host", "SAMPLE", "", "db2inst1", "x");

    assertTrue(meta.getDatabaseInterface() instanceof CustomDB2DatabaseMeta);
    assertEquals("jdbc:db2://db2host:50000/SAMPLE", meta.getURL());
    assertEquals("TRUNCATE TABLE VENDAS", meta.getTruncateTableStatement(null, "VENDAS"));
    assertEquals("TRUNCATE TABLE ADM.VENDAS", meta.getTruncateTableStatement("ADM", "VENDAS"));
  }
}
