package com.brabelor.periphral.dao;

import com.brabelor.framework.api.mvc.dao.sql.DBNameResolver;
import com.brabelor.framework.api.mvc.dao.sql.SQLBuilder;

import java.util.List;

/**
 * The SQL builder contract for a builder that serves its own statements: the generic build
 * methods, names, column lookup and condition queries return null until a subclass supplies them.
 */
public abstract class BaseSqlBuilder implements SQLBuilder {
	public String buildDeleteSql(DBNameResolver dbNameResolver) {
		return null;
	}

	public String buildInsertSql(DBNameResolver dbNameResolver) {
		return null;
	}

	public String buildSelectSql(DBNameResolver dbNameResolver) {
		return null;
	}

	public String buildUpdateSql(DBNameResolver dbNameResolver) {
		return null;
	}

	public String getColumnNameByProperty(DBNameResolver dbNameResolver, String propertyName) {
		return null;
	}

	public String getLogSequenceName(DBNameResolver dbNameResolver) {
		return null;
	}

	public String getRecycleTableName(DBNameResolver dbNameResolver) {
		return null;
	}

	public String getTableName(DBNameResolver dbNameResolver) {
		return null;
	}

	public String getQueryConditionCountSql(List<String> paraNameList) throws Exception {
		return null;
	}

	public String getQueryConditionSql(List<String> paraNameList) throws Exception {
		return null;
	}
}
