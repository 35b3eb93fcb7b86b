// Stand-in for the ETL host's database access on plain JDBC: connect through the connection's driver and URL,
// queries with parameters bound by each value's own type, rows read back as host values, statements, truncate,
// commit and disconnect.
package org.pentaho.di.core.database;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.Result;
import org.pentaho.di.core.exception.KettleDatabaseException;
import org.pentaho.di.core.exception.KettleValueException;
import org.pentaho.di.core.logging.LogChannel;
import org.pentaho.di.core.logging.LogChannelInterface;
import org.pentaho.di.core.logging.LogLevel;
import org.pentaho.di.core.logging.LoggingObjectInterface;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaBase;
import org.pentaho.di.core.variables.Variables;

/**
 * Stand-in for the ETL host's database access on plain JDBC: connect through the connection's driver
 * and URL, queries with parameters bound by each value's own type, rows read back as host values,
 * statements, truncate, commit and disconnect.
 */
public class Database extends Variables implements LoggingObjectInterface {
  private final DatabaseMeta databaseMeta;
  private final LogChannelInterface log;
  private Connection connection;
  private volatile Statement query;
  private int queryLimit;
  private RowMetaInterface rowMeta;

  public Database(LoggingObjectInterface parentObject, DatabaseMeta databaseMeta) {
    this.databaseMeta = databaseMeta;
    this.log = new LogChannel(databaseMeta == null ? "Database" : databaseMeta.getName(), parentObject);
    shareVariablesWith(databaseMeta);
  }

  public Database(DatabaseMeta databaseMeta) {
    this(null, databaseMeta);
  }

  public String getObjectName() {
    return databaseMeta.getName();
  }

  public LogLevel getLogLevel() {
    return log.getLogLevel();
  }

  public void connect() throws KettleDatabaseException {
    connect(null, null);
  }

  public void connect(String partitionId) throws KettleDatabaseException {
    connect(null, partitionId);
  }

  public synchronized void connect(String group, String partitionId) throws KettleDatabaseException {
    try {
      String driver = databaseMeta.getDriverClass();
      if (driver != null && !driver.isEmpty()) {
        Class.forName(driver);
      }
      Properties props = new Properties();
      props.putAll(databaseMeta.getConnectionProperties());
      props.setProperty("user", Const.NVL(environmentSubstitute(databaseMeta.getUsername()), ""));
      props.setProperty("password", Const.NVL(environmentSubstitute(databaseMeta.getPassword()), ""));
      String url = environmentSubstitute(databaseMeta.getURL(partitionId));
      // Always opens a plain DriverManager connection and ignores the group argument; Kettle can
      // also use JNDI, connection pooling and connections shared within a group.
      connection = DriverManager.getConnection(url, props);
      log.logDetailed("Connected to database [" + databaseMeta.getName() + "] (" + url + ")");
    } catch (ClassNotFoundException | SQLException e) {
      throw new KettleDatabaseException("Error connecting to database [" + databaseMeta.getName() + "]: "
          + e.getMessage(), e);
    }
  }

  public Connection getConnection() {
    return connection;
  }

  public synchronized void disconnect() {
    if (connection == null) {
      return;
    }
    try {
      if (!connection.getAutoCommit()) {
        connection.commit();
      }
      connection.close();
    } catch (SQLException e) {
      log.logError("Error disconnecting from database [" + databaseMeta.getName() + "]", e);
    } finally {
      connection = null;
    }
  }

  /** A commit size above zero turns auto-commit off; commits then happen on commit() and disconnect. */
  public void setCommit(int commitSize) {
    try {
      connection.setAutoCommit(commitSize <= 0);
    } catch (SQLException e) {
      log.logError("Unable to set auto-commit", e);
    }
  }

  public void setQueryLimit(int rows) {
    this.queryLimit = rows;
  }

  /** Binds each value with the setter of its field type; a null value with setNull of that type. */
  public void setValues(RowMetaInterface params, Object[] data, PreparedStatement ps) throws KettleDatabaseException {
    try {
      for (int i = 0; i < params.size(); i++) {
        ValueMetaInterface v = params.getValueMeta(i);
        Object o = data[i];
        int pos = i + 1;
        if (o == null) {
          ps.setNull(pos, sqlType(v.getType()));
          continue;
        }
        switch (v.getType()) {
          case ValueMetaInterface.TYPE_INTEGER:
            ps.setLong(pos, v.getInteger(o));
            break;
          case ValueMetaInterface.TYPE_NUMBER:
            ps.setDouble(pos, v.getNumber(o));
            break;
          case ValueMetaInterface.TYPE_BIGNUMBER:
            ps.setBigDecimal(pos, v.getBigNumber(o));
            break;
          case ValueMetaInterface.TYPE_DATE:
          case ValueMetaInterface.TYPE_TIMESTAMP:
            java.util.Date d = v.getDate(o);
            ps.setTimestamp(pos, d instanceof Timestamp ? (Timestamp) d : new Timestamp(d.getTime()));
            break;
          case ValueMetaInterface.TYPE_BOOLEAN:
            ps.setBoolean(pos, v.getBoolean(o));
            break;
          case ValueMetaInterface.TYPE_BINARY:
            ps.setBytes(pos, v.getBinary(o));
            break;
          default:
            ps.setString(pos, v.getString(o));
        }
      }
    } catch (SQLException | KettleValueException e) {
      throw new KettleDatabaseException("Error setting parameter values", e);
    }
  }

  /** The JDBC type a null of the field type is bound as. */
  private static int sqlType(int type) {
    switch (type) {
      case ValueMetaInterface.TYPE_INTEGER:
        return Types.BIGINT;
      case ValueMetaInterface.TYPE_NUMBER:
        return Types.DOUBLE;
      case ValueMetaInterface.TYPE_BIGNUMBER:
        return Types.DECIMAL;
      case ValueMetaInterface.TYPE_DATE:
      case ValueMetaInterface.TYPE_TIMESTAMP:
        return Types.TIMESTAMP;
      case ValueMetaInterface.TYPE_BOOLEAN:
        return Types.BOOLEAN;
      case ValueMetaInterface.TYPE_BINARY:
        return Types.BINARY;
      default:
        return Types.VARCHAR;
    }
  }

  public ResultSet openQuery(String sql) throws KettleDatabaseException {
    return openQuery(sql, null, null);
  }

  /** Runs a query; getRow then reads its rows by the result's layout. */
  public ResultSet openQuery(String sql, RowMetaInterface params, Object[] data) throws KettleDatabaseException {
    try {
      PreparedStatement ps = connection.prepareStatement(environmentSubstitute(sql));
      query = ps;
      if (queryLimit > 0) {
        ps.setMaxRows(queryLimit);
      }
      if (params != null) {
        setValues(params, data, ps);
      }
      ResultSet rs = ps.executeQuery();
      rowMeta = getRowInfo(rs.getMetaData());
      return rs;
    } catch (SQLException e) {
      throw new KettleDatabaseException("Error running query: " + sql + " : " + e.getMessage(), e);
    }
  }

  /** Layout of the query's result, read without fetching rows. */
  public RowMetaInterface getQueryFields(String sql, boolean param) throws KettleDatabaseException {
    try (PreparedStatement ps = connection.prepareStatement(environmentSubstitute(sql))) {
      ResultSetMetaData md = ps.getMetaData();
      if (md == null) {
        ps.setMaxRows(1);
        try (ResultSet rs = ps.executeQuery()) {
          return getRowInfo(rs.getMetaData());
        }
      }
      return getRowInfo(md);
    } catch (SQLException e) {
      throw new KettleDatabaseException("Unable to get the fields of query: " + sql, e);
    }
  }

  private RowMetaInterface getRowInfo(ResultSetMetaData md) throws SQLException {
    RowMetaInterface r = new RowMeta();
    for (int i = 1; i <= md.getColumnCount(); i++) {
      int type;
      int precision = md.getPrecision(i);
      int scale = md.getScale(i);
      switch (md.getColumnType(i)) {
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.BIGINT:
          type = ValueMetaInterface.TYPE_INTEGER;
          break;
        case Types.DECIMAL:
        case Types.NUMERIC:
          type = scale == 0 && precision > 0 && precision < 19 ? ValueMetaInterface.TYPE_INTEGER
              : ValueMetaInterface.TYPE_BIGNUMBER;
          break;
        case Types.FLOAT:
        case Types.REAL:
        case Types.DOUBLE:
          type = ValueMetaInterface.TYPE_NUMBER;
          break;
        case Types.DATE:
        case Types.TIME:
          type = ValueMetaInterface.TYPE_DATE;
          break;
        case Types.TIMESTAMP:
          type = ValueMetaInterface.TYPE_TIMESTAMP;
          break;
        case Types.BIT:
        case Types.BOOLEAN:
          type = ValueMetaInterface.TYPE_BOOLEAN;
          break;
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
        case Types.BLOB:
          type = ValueMetaInterface.TYPE_BINARY;
          break;
        default:
          type = ValueMetaInterface.TYPE_STRING;
      }
      r.addValueMeta(new ValueMetaBase(md.getColumnLabel(i), type, precision, scale));
    }
    return r;
  }

  /** The next row as host values (Long, Double, BigDecimal, Date, Timestamp, Boolean, byte[], String), null at end. */
  public Object[] getRow(ResultSet rs) throws KettleDatabaseException {
    try {
      if (!rs.next()) {
        return null;
      }
      Object[] row = new Object[rowMeta.size()];
      for (int i = 0; i < row.length; i++) {
        int col = i + 1;
        Object o;
        switch (rowMeta.getValueMeta(i).getType()) {
          case ValueMetaInterface.TYPE_INTEGER:
            o = rs.getLong(col);
            break;
          case ValueMetaInterface.TYPE_NUMBER:
            o = rs.getDouble(col);
            break;
          case ValueMetaInterface.TYPE_BIGNUMBER:
            BigDecimal bd = rs.getBigDecimal(col);
            o = bd;
            break;
          case ValueMetaInterface.TYPE_DATE:
            Timestamp d = rs.getTimestamp(col);
            o = d == null ? null : new java.util.Date(d.getTime());
            break;
          case ValueMetaInterface.TYPE_TIMESTAMP:
            o = rs.getTimestamp(col);
            break;
          case ValueMetaInterface.TYPE_BOOLEAN:
            o = rs.getBoolean(col);
            break;
          case ValueMetaInterface.TYPE_BINARY:
            o = rs.getBytes(col);
            break;
          default:
            o = rs.getString(col);
        }
        row[i] = rs.wasNull() ? null : o;
      }
      return row;
    } catch (SQLException e) {
      throw new KettleDatabaseException("Couldn't get row from result set", e);
    }
  }

  public void closeQuery(ResultSet rs) throws KettleDatabaseException {
    try {
      if (rs != null) {
        Statement st = rs.getStatement();
        rs.close();
        if (st != null) {
          st.close();
        }
      }
    } catch (SQLException e) {
      throw new KettleDatabaseException("Couldn't close query", e);
    }
  }

  /** All rows of a query, at most limit rows when limit is above zero. */
  public List<Object[]> getRows(String sql, int limit) throws KettleDatabaseException {
    int old = queryLimit;
    queryLimit = limit;
    try {
      ResultSet rs = openQuery(sql);
      List<Object[]> rows = new ArrayList<Object[]>();
      for (Object[] r = getRow(rs); r != null; r = getRow(rs)) {
        rows.add(r);
      }
      closeQuery(rs);
      return rows;
    } finally {
      queryLimit = old;
    }
  }

  public Result execStatement(String sql) throws KettleDatabaseException {
    return execStatement(sql, null, null);
  }

  /** Runs one statement; the result's lines-written count holds the update count. */
  public Result execStatement(String sql, RowMetaInterface params, Object[] data) throws KettleDatabaseException {
    try (PreparedStatement ps = connection.prepareStatement(environmentSubstitute(sql))) {
      if (params != null) {
        setValues(params, data, ps);
      }
      Result result = new Result();
      boolean query = ps.execute();
      // Every update count goes to lines written here; Kettle instead books it as output, updated
      // or deleted lines depending on whether the statement starts with INSERT, UPDATE or DELETE.
      result.setNrLinesWritten(query ? 0 : Math.max(ps.getUpdateCount(), 0));
      result.setResult(true);
      return result;
    } catch (SQLException e) {
      throw new KettleDatabaseException("Couldn't execute SQL: " + sql + " : " + e.getMessage(), e);
    }
  }

  public void truncateTable(String tablename) throws KettleDatabaseException {
    truncateTable(null, tablename);
  }

  /** Empties the table with the database type's truncate statement. */
  public void truncateTable(String schema, String tablename) throws KettleDatabaseException {
    execStatement(databaseMeta.getTruncateTableStatement(schema, tablename));
  }

  public void cancelStatement(Statement statement) throws KettleDatabaseException {
    if (statement == null) {
      return;
    }
    try {
      statement.cancel();
    } catch (SQLException e) {
      throw new KettleDatabaseException("Error cancelling statement", e);
    }
  }

  /** Cancels the query that openQuery runs or last ran. */
  public void cancelQuery() throws KettleDatabaseException {
    cancelStatement(query);
  }
}
