// Stand-in for the platform's data-processing service factory (com.brabelor.framework; the name is
// the platform's): interface -> registered implementation.
package com.brabelor.framework.api.service;

public class DataProcServiceFactroy {
	private static final DataProcServiceFactroy INSTANCE = new DataProcServiceFactroy();

	public static DataProcServiceFactroy getInstance() {
		return INSTANCE;
	}

	public Object createService(Class<?> iface) {
		return RegistryFactory.create(iface);
	}
}
