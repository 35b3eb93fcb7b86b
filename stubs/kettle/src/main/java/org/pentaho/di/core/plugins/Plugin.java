// Stand-in for the ETL host's plug-in description: ids, texts and the implementing class name.
package org.pentaho.di.core.plugins;

import java.util.Arrays;

/** Stand-in for the ETL host's plug-in description: ids, texts and the implementing class name. */
public class Plugin implements PluginInterface {
  private String[] ids;
  private final Class<? extends PluginTypeInterface> pluginType;
  private final String className;
  private final ClassLoader classLoader;

  public Plugin(String[] ids, Class<? extends PluginTypeInterface> pluginType, String className,
    ClassLoader classLoader) {
    this.ids = ids;
    this.pluginType = pluginType;
    this.className = className;
    this.classLoader = classLoader;
  }

  public String[] getIds() {
    return ids;
  }

  public void setIds(String[] ids) {
    this.ids = ids;
  }

  public Class<? extends PluginTypeInterface> getPluginType() {
    return pluginType;
  }

  public String getClassName() {
    return className;
  }

  public ClassLoader getClassLoader() {
    return classLoader;
  }

  public boolean matches(String id) {
    return id != null && Arrays.asList(ids).contains(id);
  }

  public String toString() {
    return pluginType.getSimpleName() + Arrays.toString(ids) + " " + className;
  }
}
