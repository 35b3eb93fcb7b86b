// Stand-in for the platform's SQL builder contract (com.brabelor.framework).
package com.brabelor.framework.api.mvc.dao.sql;

import java.util.List;

public interface SQLBuilder {
	String buildInsertSql(DBNameResolver dbNameResolver);

	String buildUpdateSql(DBNameResolver dbNameResolver);

	String buildDeleteSql(DBNameResolver dbNameResolver);

	String buildSelectSql(DBNameResolver dbNameResolver);

	String getTableName(DBNameResolver dbNameResolver);

	String getRecycleTableName(DBNameResolver dbNameResolver);

	String getLogSequenceName(DBNameResolver dbNameResolver);

	String getColumnNameByProperty(DBNameResolver dbNameResolver, String propertyName);

	String getQueryConditionSql(List<String> paraNameList) throws Exception;

	String getQueryConditionCountSql(List<String> paraNameList) throws Exception;
}
