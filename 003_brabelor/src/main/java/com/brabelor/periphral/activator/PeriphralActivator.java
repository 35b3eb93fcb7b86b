/*
 * Bundle activator whose stop hook and both interface-registration hooks are empty, so they add
 * nothing to BaseApplicationActivator.
 */
package com.brabelor.periphral.activator;

import com.brabelor.framework.api.bundle.BaseApplicationActivator;

import org.osgi.framework.BundleContext;

public class PeriphralActivator extends BaseApplicationActivator {

	@Override
	protected void doStop(BundleContext context) {

	}

	@Override
	protected void registerManageInterface(BundleContext context) {

	}

	@Override
	protected void registerBundleOperInterface(BundleContext context) {


	}

}
