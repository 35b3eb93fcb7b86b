// Stand-in for the host's plug-in registry extension point: a module on the classpath that adds
// to the registry when it starts, before plug-ins are announced (found with java.util.ServiceLoader
// from META-INF/services/org.pentaho.di.core.plugins.PluginRegistryExtension), e.g. class factories
// for plug-ins whose classes cannot be built with a no-argument constructor.
package org.pentaho.di.core.plugins;

public interface PluginRegistryExtension {

  void init( PluginRegistry registry );
}
