// Stand-in for the ETL host's database connection: name, type id (resolved to a database type through the
// plug-in registry), host, port, database, credentials and extra JDBC options.
package org.pentaho.di.core.database;

import java.util.List;
import java.util.Properties;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.exception.KettleDatabaseException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.plugins.DatabasePluginType;
import org.pentaho.di.core.plugins.PluginInterface;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.variables.Variables;
import org.pentaho.di.core.xml.XMLHandler;
import org.w3c.dom.Node;

/**
 * Stand-in for the ETL host's database connection: name, type id (resolved to a database type through
 * the plug-in registry), host, port, database, credentials and extra JDBC options.
 */
public class DatabaseMeta extends Variables implements Cloneable {
  public static final int TYPE_ACCESS_NATIVE = 0;

  private String name;
  private String pluginId;
  private DatabaseInterface databaseInterface;
  private String hostname;
  private String port;
  private String databaseName;
  private String username;
  private String password;
  private Properties connectionProperties = new Properties();

  public DatabaseMeta() {
  }

  /**
   * The access argument is ignored in this stub, unlike Kettle, which sets the access type from
   * it.
   */
  public DatabaseMeta(String name, String type, String access, String host, String db, String port, String user,
    String pass) {
    this.name = name;
    setDatabaseType(type);
    this.hostname = host;
    this.databaseName = db;
    this.port = port;
    this.username = user;
    this.password = pass;
  }

  /** Reads a {@code <connection>} element given as XML text. */
  public DatabaseMeta(String xml) throws KettleXMLException {
    this(XMLHandler.loadXMLString(xml, "connection"));
  }

  /** Reads a {@code <connection>} element: name, server, type, database, port, username, password, attributes. */
  public DatabaseMeta(Node con) throws KettleXMLException {
    if (con == null) {
      throw new KettleXMLException("No <connection> element found", null);
    }
    name = XMLHandler.getTagValue(con, "name");
    setDatabaseType(XMLHandler.getTagValue(con, "type"));
    hostname = XMLHandler.getTagValue(con, "server");
    databaseName = XMLHandler.getTagValue(con, "database");
    port = XMLHandler.getTagValue(con, "port");
    username = XMLHandler.getTagValue(con, "username");
    // The password is kept exactly as the tag holds it in this stub, unlike Kettle, which decodes
    // it with Encr.decryptPasswordOptionallyEncrypted.
    password = XMLHandler.getTagValue(con, "password");
    for (Node attr : XMLHandler.getNodes(XMLHandler.getSubNode(con, "attributes"), "attribute")) {
      String code = XMLHandler.getTagValue(attr, "code");
      String value = XMLHandler.getTagValue(attr, "attribute");
      if (code != null && code.startsWith("EXTRA_OPTION_") && value != null) {
        String key = code.substring("EXTRA_OPTION_".length());
        connectionProperties.setProperty(key.substring(key.indexOf('.') + 1), value);
      }
    }
  }

  public String getXML() {
    StringBuilder xml = new StringBuilder("<connection>").append(Const.CR);
    // The password is written as stored in this stub, unlike Kettle, which encodes it with
    // Encr.encryptPasswordIfNotUsingVariables, and the access tag is always Native.
    xml.append(XMLHandler.addTagValue("name", name)).append(XMLHandler.addTagValue("server", hostname))
        .append(XMLHandler.addTagValue("type", pluginId)).append(XMLHandler.addTagValue("access", "Native"))
        .append(XMLHandler.addTagValue("database", databaseName)).append(XMLHandler.addTagValue("port", port))
        .append(XMLHandler.addTagValue("username", username)).append(XMLHandler.addTagValue("password", password));
    xml.append("<attributes>");
    for (String key : connectionProperties.stringPropertyNames()) {
      xml.append("<attribute>").append(XMLHandler.addTagValue("code", "EXTRA_OPTION_" + pluginId + "." + key, false))
          .append(XMLHandler.addTagValue("attribute", connectionProperties.getProperty(key), false))
          .append("</attribute>");
    }
    xml.append("</attributes>").append(Const.CR).append("</connection>").append(Const.CR);
    return xml.toString();
  }

  /** Finds the database type of the id among the registered database plug-ins. */
  public void setDatabaseType(String type) {
    this.pluginId = type;
    this.databaseInterface = null;
    if (type == null) {
      return;
    }
    PluginRegistry registry = PluginRegistry.getInstance();
    PluginInterface plugin = registry.findPluginWithId(DatabasePluginType.class, type);
    if (plugin == null) {
      throw new IllegalArgumentException("Database type not found: " + type);
    }
    try {
      databaseInterface = (DatabaseInterface) registry.loadClass(plugin);
    } catch (Exception e) {
      throw new IllegalArgumentException("Database type " + type + " could not be loaded", e);
    }
  }

  public static DatabaseMeta findDatabase(List<DatabaseMeta> databases, String dbname) {
    if (databases == null || dbname == null) {
      return null;
    }
    for (DatabaseMeta d : databases) {
      if (dbname.equalsIgnoreCase(d.getName())) {
        return d;
      }
    }
    return null;
  }

  public DatabaseInterface getDatabaseInterface() {
    return databaseInterface;
  }

  public String getName() {
    return name;
  }

  public String getHostname() {
    return hostname;
  }

  public String getDatabaseName() {
    return databaseName;
  }

  public String getUsername() {
    return username == null ? "" : username;
  }

  public String getPassword() {
    return password == null ? "" : password;
  }

  public Properties getConnectionProperties() {
    return connectionProperties;
  }

  public String getDriverClass() {
    return environmentSubstitute(databaseInterface.getDriverClass());
  }

  /** URL of the database type, variables substituted; the default port when none is set. */
  public String getURL() throws KettleDatabaseException {
    return getURL(null);
  }

  /**
   * The partitionId is ignored in this stub, unlike Kettle, where a partitioned connection takes
   * host, port and database from the partition with that id.
   */
  public String getURL(String partitionId) throws KettleDatabaseException {
    String p = environmentSubstitute(port);
    if ((p == null || p.isEmpty()) && databaseInterface.getDefaultDatabasePort() > 0) {
      p = Integer.toString(databaseInterface.getDefaultDatabasePort());
    }
    return databaseInterface.getURL(environmentSubstitute(hostname), p, environmentSubstitute(databaseName));
  }

  public String getTruncateTableStatement(String schema, String tableName) {
    return databaseInterface.getTruncateTableStatement(getQuotedSchemaTableCombination(schema, tableName));
  }

  /** Quotes a name that holds characters other than letters, digits and underscores. */
  public String quoteField(String field) {
    // Reserved words are not quoted in this stub, unlike Kettle's quoteField.
    if (field == null || field.isEmpty() || field.startsWith(databaseInterface.getStartQuote())
        || field.matches("[A-Za-z0-9_]+")) {
      return field;
    }
    return databaseInterface.getStartQuote() + field + databaseInterface.getEndQuote();
  }

  public String getQuotedSchemaTableCombination(String schemaName, String tableName) {
    String table = quoteField(environmentSubstitute(tableName));
    String schema = environmentSubstitute(schemaName);
    return schema == null || schema.isEmpty() ? table : quoteField(schema) + "." + table;
  }

  public Object clone() {
    DatabaseMeta d = new DatabaseMeta();
    d.name = name;
    d.pluginId = pluginId;
    d.databaseInterface = databaseInterface == null ? null : (DatabaseInterface) databaseInterface.clone();
    d.hostname = hostname;
    d.port = port;
    d.databaseName = databaseName;
    d.username = username;
    d.password = password;
    d.connectionProperties = (Properties) connectionProperties.clone();
    return d;
  }

  public String toString() {
    return name;
  }
}
