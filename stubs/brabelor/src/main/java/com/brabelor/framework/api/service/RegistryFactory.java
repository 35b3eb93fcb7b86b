// Stand-in for the platform's service registry (com.brabelor.framework): an interface is handed
// the implementation named in a registration file META-INF/services/<interface> on the classpath
// (java.util.ServiceLoader); each call creates a new instance.
package com.brabelor.framework.api.service;

import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

class RegistryFactory {
	static Object create(Class<?> iface) {
		try {
			Iterator<?> it = ServiceLoader.load(iface, Thread.currentThread().getContextClassLoader()).iterator();
			if (it.hasNext()) {
				return it.next();
			}
		} catch (ServiceConfigurationError e) {
			throw new ServiceException("服务创建失败: " + iface.getName(), e);
		}
		throw new ServiceException("未注册服务: " + iface.getName());
	}
}
