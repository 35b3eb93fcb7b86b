// Stand-in for the platform's result-set-to-pojo mapper (com.brabelor.framework): each writable
// bean property is read from the column the SQL builder maps it to.
package com.brabelor.framework.api.database;

import com.brabelor.framework.api.common.co.BasePojo;
import com.brabelor.framework.api.mvc.dao.DaoAssistance;
import com.brabelor.framework.api.mvc.dao.sql.DBNameResolver;
import com.brabelor.framework.api.mvc.dao.sql.SQLBuilder;
import com.brabelor.framework.util.PojoUtils;

import java.beans.PropertyDescriptor;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.HashSet;
import java.util.Set;

public class ResultSetTools {
	private final DBNameResolver resolver;
	private final SQLBuilder builder;

	public ResultSetTools(DBNameResolver resolver, SQLBuilder builder) {
		this.resolver = resolver;
		this.builder = builder;
	}

	/** Every mapped property must have its column in the row. */
	public BasePojo ResultToBean(ResultSet rs, Class<?> pojoClass) throws Exception {
		return toBean(rs, pojoClass, true);
	}

	/** Properties without a mapping or without a column in the row are left alone. */
	public BasePojo ResultToBeanGeneric(ResultSet rs, Class<?> pojoClass) throws Exception {
		return toBean(rs, pojoClass, false);
	}

	private BasePojo toBean(ResultSet rs, Class<?> pojoClass, boolean strict) throws Exception {
		BasePojo pojo = (BasePojo) pojoClass.getDeclaredConstructor().newInstance();
		Set<String> columns = new HashSet<String>();
		ResultSetMetaData md = rs.getMetaData();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			columns.add(md.getColumnLabel(i).toUpperCase());
		}
		for (PropertyDescriptor prop : PojoUtils.getPropertyDescriptors(pojo)) {
			if (!DaoAssistance.isSetValue(prop)) {
				continue;
			}
			String column;
			try {
				column = builder.getColumnNameByProperty(resolver, prop.getName());
			} catch (IllegalArgumentException e) {
				if (strict && !"id".equals(prop.getName())) {
					throw new Exception(e.getMessage() + " : " + prop.getName());
				}
				continue;
			}
			if (column == null || column.isEmpty() || (!strict && !columns.contains(column.toUpperCase()))) {
				continue;
			}
			if (strict && "C_IDEN".equalsIgnoreCase(column) && !columns.contains("C_IDEN")) {
				continue;
			}
			Object value;
			try {
				value = rs.getObject(column);
			} catch (Exception e) {
				throw new Exception(e.getMessage() + " : " + column);
			}
			if (value == null) {
				continue;
			}
			prop.getWriteMethod().invoke(pojo, DaoAssistance.resultSetValueConvert(value, prop));
		}
		return pojo;
	}
}
