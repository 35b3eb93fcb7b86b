// Stand-in for the ETL host's environment start: reads {@code $KETTLE_HOME/.kettle/kettle.properties} into the
// system properties (values already set stay) and registers the annotated plug-ins.
package org.pentaho.di.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.plugins.PluginTypeInterface;

/**
 * Stand-in for the ETL host's environment start: reads {@code $KETTLE_HOME/.kettle/kettle.properties}
 * into the system properties (values already set stay) and registers the annotated plug-ins.
 */
public class KettleEnvironment {
  private static volatile boolean initialized;

  public static void init() throws KettleException {
    init(null, true);
  }

  public static synchronized void init(List<PluginTypeInterface> pluginTypes, boolean simpleJndi)
    throws KettleException {
    if (initialized) {
      return;
    }
    File props = new File(Const.getKettleDirectory(), "kettle.properties");
    if (props.isFile()) {
      Properties p = new Properties();
      try (InputStream in = new FileInputStream(props)) {
        p.load(in);
      } catch (IOException e) {
        throw new KettleException("Unable to read " + props, e);
      }
      for (String key : p.stringPropertyNames()) {
        if (System.getProperty(key) == null) {
          System.setProperty(key, p.getProperty(key));
        }
      }
    }
    PluginRegistry.init();
    initialized = true;
  }

  public static boolean isInitialized() {
    return initialized;
  }

  public static synchronized void shutdown() {
    initialized = false;
  }
}
