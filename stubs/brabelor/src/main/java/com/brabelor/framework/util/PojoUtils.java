// Stand-in for the platform's bean introspection helper (com.brabelor.framework).
package com.brabelor.framework.util;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;

public class PojoUtils {
	public static PropertyDescriptor[] getPropertyDescriptors(Object pojo) {
		try {
			return Introspector.getBeanInfo(pojo.getClass()).getPropertyDescriptors();
		} catch (IntrospectionException e) {
			throw new IllegalStateException(e);
		}
	}
}
