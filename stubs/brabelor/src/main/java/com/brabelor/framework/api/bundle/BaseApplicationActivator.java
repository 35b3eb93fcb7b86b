// Stand-in for the platform's bundle activator base (com.brabelor.framework): OSGi start/stop
// call the application's registration and stop hooks.
package com.brabelor.framework.api.bundle;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public abstract class BaseApplicationActivator implements BundleActivator {
	public void start(BundleContext context) throws Exception {
		registerManageInterface(context);
		registerBundleOperInterface(context);
	}

	public void stop(BundleContext context) throws Exception {
		doStop(context);
	}

	protected abstract void registerManageInterface(BundleContext context);

	protected abstract void registerBundleOperInterface(BundleContext context);

	protected abstract void doStop(BundleContext context);
}
