// Stand-in for the ETL host's plug-in registry.
package org.pentaho.di.core.plugins;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.Callable;

import org.pentaho.di.core.annotations.EnginePlugin;
import org.pentaho.di.core.annotations.JobEntry;
import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.core.database.DB2DatabaseMeta;
import org.pentaho.di.core.database.H2DatabaseMeta;
import org.pentaho.di.core.database.MariaDBDatabaseMeta;
import org.pentaho.di.core.exception.KettlePluginException;

import io.github.classgraph.AnnotationInfo;
import io.github.classgraph.AnnotationParameterValueList;
import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.ScanResult;

/**
 * Stand-in for the ETL host's plug-in registry. On first use it registers the built-in database types,
 * then scans the classpath (classgraph) for classes annotated {@code @Step}, {@code @JobEntry},
 * {@code @DatabaseMetaPlugin} and {@code @EnginePlugin}; a plug-in with the id of an earlier one replaces
 * it. Plug-ins are found by type and id, and instantiated with their no-argument constructor.
 */
public class PluginRegistry {
  private static PluginRegistry instance;

  private final Map<Class<? extends PluginTypeInterface>, Map<String, PluginInterface>> plugins =
      new HashMap<Class<? extends PluginTypeInterface>, Map<String, PluginInterface>>();
  private final Map<Class<? extends PluginTypeInterface>, List<PluginTypeListener>> listeners =
      new HashMap<Class<? extends PluginTypeInterface>, List<PluginTypeListener>>();
  private final Map<String, Callable<?>> classFactories = new HashMap<String, Callable<?>>();

  public static synchronized PluginRegistry getInstance() {
    // Unlike the host's registry, where getInstance only hands back the singleton and plug-ins
    // load through init, this stub registers the built-ins, runs the extensions and scans the
    // classpath on the first call.
    if (instance == null) {
      instance = new PluginRegistry();
      instance.registerBuiltIns();
      // modules on the classpath add their class factories before the plug-ins are announced
      for (PluginRegistryExtension extension : ServiceLoader.load(PluginRegistryExtension.class)) {
        extension.init(instance);
      }
      instance.scan();
    }
    return instance;
  }

  /** Scans the classpath once more; used by the environment init. */
  public static synchronized void init() {
    // Here this does nothing beyond that first-use setup, so a second call neither rescans nor
    // registers anything. The host's init registers its plug-in types and searches for their
    // plug-ins.
    getInstance();
  }

  private void registerBuiltIns() {
    registerBuiltInDatabase("DB2", DB2DatabaseMeta.class);
    registerBuiltInDatabase("MARIADB", MariaDBDatabaseMeta.class);
    registerBuiltInDatabase("H2", H2DatabaseMeta.class);
  }

  private void registerBuiltInDatabase(String id, Class<?> c) {
    registerPlugin(DatabasePluginType.class,
        new Plugin(new String[] { id }, DatabasePluginType.class, c.getName(), c.getClassLoader()));
  }

  private static String text(AnnotationParameterValueList values, String name) {
    Object v = values.getValue(name);
    return v == null ? null : v.toString();
  }

  private void scan() {
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    if (loader == null) {
      loader = PluginRegistry.class.getClassLoader();
    }
    try (ScanResult scan = new ClassGraph().enableClassInfo().enableAnnotationInfo()
        .rejectPackages("java", "javax", "jdk", "sun", "scala", "org.apache", "io.netty", "com.fasterxml",
            "com.google", "org.eclipse", "org.glassfish", "org.junit", "org.springframework", "org.slf4j")
        .scan()) {
      add(scan, Step.class.getName(), StepPluginType.class, "id", loader);
      add(scan, JobEntry.class.getName(), JobEntryPluginType.class, "id", loader);
      add(scan, DatabaseMetaPlugin.class.getName(), DatabasePluginType.class, "type", loader);
      add(scan, EnginePlugin.class.getName(), EnginePluginType.class, "id", loader);
    }
  }

  private void add(ScanResult scan, String annotation, Class<? extends PluginTypeInterface> type, String idKey,
    ClassLoader loader) {
    for (ClassInfo ci : scan.getClassesWithAnnotation(annotation)) {
      AnnotationInfo ai = ci.getAnnotationInfo(annotation);
      AnnotationParameterValueList values = ai.getParameterValues(true);
      String id = text(values, idKey);
      registerPlugin(type, new Plugin(id.split(","), type, ci.getName(), loader));
    }
  }

  public synchronized void registerPlugin(Class<? extends PluginTypeInterface> pluginType, PluginInterface plugin) {
    Map<String, PluginInterface> map = plugins.get(pluginType);
    if (map == null) {
      map = new LinkedHashMap<String, PluginInterface>();
      plugins.put(pluginType, map);
    }
    boolean replaced = map.put(plugin.getIds()[0], plugin) != null;
    List<PluginTypeListener> list = listeners.get(pluginType);
    if (list != null) {
      for (PluginTypeListener l : new ArrayList<PluginTypeListener>(list)) {
        if (replaced) {
          l.pluginChanged(plugin);
        } else {
          l.pluginAdded(plugin);
        }
      }
    }
  }

  /** Adds a listener; it hears at once of every plug-in already registered for the type. */
  public synchronized void addPluginListener(Class<? extends PluginTypeInterface> pluginType,
    PluginTypeListener listener) {
    List<PluginTypeListener> list = listeners.get(pluginType);
    if (list == null) {
      list = new ArrayList<PluginTypeListener>();
      listeners.put(pluginType, list);
    }
    list.add(listener);
    for (PluginInterface p : getPlugins(pluginType)) {
      listener.pluginAdded(p);
    }
  }

  public synchronized List<PluginInterface> getPlugins(Class<? extends PluginTypeInterface> pluginType) {
    Map<String, PluginInterface> map = plugins.get(pluginType);
    return map == null ? new ArrayList<PluginInterface>() : new ArrayList<PluginInterface>(map.values());
  }

  public synchronized PluginInterface findPluginWithId(Class<? extends PluginTypeInterface> pluginType, String id) {
    for (PluginInterface p : getPlugins(pluginType)) {
      if (p.matches(id)) {
        return p;
      }
    }
    return null;
  }

  public PluginInterface getPlugin(Class<? extends PluginTypeInterface> pluginType, String id) {
    return findPluginWithId(pluginType, id);
  }

  public Class<?> getClass(PluginInterface plugin) throws KettlePluginException {
    ClassLoader loader = plugin instanceof Plugin && ((Plugin) plugin).getClassLoader() != null
        ? ((Plugin) plugin).getClassLoader() : PluginRegistry.class.getClassLoader();
    try {
      return Class.forName(plugin.getClassName(), true, loader);
    } catch (ClassNotFoundException e) {
      throw new KettlePluginException("Plug-in class not found: " + plugin.getClassName(), e);
    }
  }

  public Object loadClass(PluginInterface plugin) throws KettlePluginException {
    try {
      return getClass(plugin).getDeclaredConstructor().newInstance();
    } catch (KettlePluginException e) {
      throw e;
    } catch (Exception e) {
      throw new KettlePluginException("Unable to create an instance of " + plugin.getClassName(), e);
    }
  }

  /**
   * Makes loadClass(plugin, typeClass) answer with the factory's object for the plug-in of this type
   * and id (any of its ids), in place of an instance of the plug-in class.
   */
  public synchronized <T> void addClassFactory(Class<? extends PluginTypeInterface> pluginType, Class<T> typeClass,
    String id, Callable<T> factory) {
    classFactories.put(pluginType.getName() + "|" + typeClass.getName() + "|" + id, factory);
  }

  public <T> T loadClass(PluginInterface plugin, Class<T> pluginClass) throws KettlePluginException {
    for (String id : plugin.getIds()) {
      Callable<?> factory;
      synchronized (this) {
        factory = classFactories.get(plugin.getPluginType().getName() + "|" + pluginClass.getName() + "|" + id);
      }
      if (factory != null) {
        try {
          return pluginClass.cast(factory.call());
        } catch (Exception e) {
          throw new KettlePluginException("Unable to create the " + pluginClass.getName() + " of " + id, e);
        }
      }
    }
    Object o = loadClass(plugin);
    if (!pluginClass.isInstance(o)) {
      throw new KettlePluginException(plugin.getClassName() + " is not a " + pluginClass.getName());
    }
    return pluginClass.cast(o);
  }
}
