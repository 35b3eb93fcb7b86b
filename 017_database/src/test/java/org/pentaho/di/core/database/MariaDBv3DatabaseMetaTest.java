/*
 * Starts one MariaDBTestServer for the whole class, creates database etl with a table of three
 * client rows, and stops the server after all tests. The test checks that a MARIADB DatabaseMeta
 * resolves to MariaDBv3DatabaseMeta and builds a jdbc:mariadb URL with the server's port. It then
 * runs a parameterised query through Database and truncates the table.
 */
package org.pentaho.di.core.database;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaInteger;
import org.pentaho.di.core.row.value.ValueMetaString;

import com.sytalin.etl.test.MariaDBTestServer;

class MariaDBv3DatabaseMetaTest {
  private static MariaDBTestServer server;

  @BeforeAll
  static void startServer() throws Exception {
    server = MariaDBTestServer.start();
    server.execute("", "CREATE DATABASE etl",
        "CREATE TABLE etl.cliente (id BIGINT, nome VARCHAR(30))",
        "INSERT INTO etl.cliente VALUES (1, 'Ana'), (2, 'Bia'), (3, 'Caio')");
  }

  @AfterAll
  static void stopServer() throws Exception {
    server.close();
  }

  @Test
  void mariadbTypeConnectsThroughConnectorJ3QueriesAndTruncates() throws Exception {
    DatabaseMeta meta = new DatabaseMeta("local", "MARIADB", "Native", server.getHost(), "etl",
        Integer.toString(server.getPort()), server.getUser(), server.getPassword());
    assertTrue(meta.getDatabaseInterface() instanceof MariaDBv3DatabaseMeta);
    assertEquals("jdbc:mariadb://127.0.0.1:" + server.getPort() + "/etl", meta.getURL());

    Database db = new Database(meta);
    db.connect();
    try {
      RowMetaInterface params = new RowMeta();
      params.addValueMeta(new ValueMetaInteger("id"));
      params.addValueMeta(new ValueMetaString("nome"));
      // Traced with the parameters 1 and "Caio": id > 1 keeps rows 2 and 3, and nome <> 'Caio'
      // drops row 3. That leaves exactly (2, "Bia"), so the next getRow returns null.
      ResultSet rs = db.openQuery("SELECT id, nome FROM cliente WHERE id > ? AND nome <> ? ORDER BY id", params,
          new Object[] { 1L, "Caio" });
      assertArrayEquals(new Object[] { 2L, "Bia" }, db.getRow(rs));
      assertNull(db.getRow(rs));
      db.closeQuery(rs);

      db.truncateTable("cliente");
      // After truncation, COUNT(*) comes back as the Long 0 in the first column of the first row.
      assertEquals(0L, db.getRows("SELECT COUNT(*) FROM cliente", 0).get(0)[0]);
    } finally {
      db.disconnect();
    }
  }
}
