// Stand-in for the platform's pojo class lookup (com.brabelor.mvc): a screen's "dataClass" is a
// registered id (setting pojo.<id>=class name) or a class name.
package com.brabelor.mvc.pojo;

import com.brabelor.framework.api.service.ServiceException;
import com.brabelor.framework.settings.PlatformSettings;

import org.osgi.framework.BundleContext;

public class PojoLoader {
	public static Class<?> getPojoClassById(String id, BundleContext context) {
		String name = PlatformSettings.get("pojo." + id, id);
		try {
			return Class.forName(name, true, Thread.currentThread().getContextClassLoader());
		} catch (ClassNotFoundException e) {
			throw new ServiceException("未知数据类: " + id, e);
		}
	}
}
