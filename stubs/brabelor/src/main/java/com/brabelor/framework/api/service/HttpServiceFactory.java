// Stand-in for the platform's screen-service factory (com.brabelor.framework): interface ->
// registered implementation.
package com.brabelor.framework.api.service;

public class HttpServiceFactory {
	private static final HttpServiceFactory INSTANCE = new HttpServiceFactory();

	public static HttpServiceFactory getInstance() {
		return INSTANCE;
	}

	public Object createService(Class<?> iface) {
		return RegistryFactory.create(iface);
	}
}
