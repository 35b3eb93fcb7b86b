// Stand-in for the platform's bean/column value helpers (com.brabelor.framework).
package com.brabelor.framework.api.mvc.dao;

import java.beans.PropertyDescriptor;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;

public class DaoAssistance {
	/** A property takes a column value when it can be read and written. */
	public static boolean isSetValue(PropertyDescriptor prop) {
		return prop.getWriteMethod() != null && prop.getReadMethod() != null;
	}

	/** Converts a JDBC value to the property's type. */
	public static Object resultSetValueConvert(Object value, PropertyDescriptor prop) {
		Class<?> type = prop.getPropertyType();
		if (value == null || type.isInstance(value)) {
			return value;
		}
		if (type == String.class) {
			if (value instanceof java.util.Date) {
				java.util.Date d = (java.util.Date) value;
				String full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
				return full.endsWith(" 00:00:00") ? full.substring(0, 10) : full;
			}
			if (value instanceof java.time.temporal.TemporalAccessor) {
				return value.toString().replace('T', ' ');
			}
			return value.toString();
		}
		if (type == BigDecimal.class) {
			return new BigDecimal(value.toString());
		}
		if (type == int.class || type == Integer.class) {
			return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
		}
		if (type == long.class || type == Long.class) {
			return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
		}
		if (type == double.class || type == Double.class) {
			return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString().trim());
		}
		if (java.util.Date.class.isAssignableFrom(type)) {
			if (value instanceof java.util.Date) {
				return new java.util.Date(((java.util.Date) value).getTime());
			}
			if (value instanceof java.time.LocalDateTime) {
				return java.sql.Timestamp.valueOf((java.time.LocalDateTime) value);
			}
			if (value instanceof java.time.LocalDate) {
				return java.sql.Date.valueOf((java.time.LocalDate) value);
			}
		}
		return value;
	}
}
