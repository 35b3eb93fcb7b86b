/*
 * Supplies table, log and column names for the group table to the generic DAO, all resolved
 * through T_V_K_GROUP via KettleGroupTableName. Only the name lookups and getQueryConditionSql
 * produce values; the other build and count methods return null.
 */
package com.brabelor.kettle.kettlegroup.dao;

import com.brabelor.framework.api.mvc.dao.sql.DBNameResolver;
import com.brabelor.framework.api.mvc.dao.sql.SQLBuilder;

import java.util.List;

public class KettleGroupSqlBuilder implements SQLBuilder {
	public String buildDeleteSql(DBNameResolver dbnameResolver) {
		return null;
	}

	public String buildInsertSql(DBNameResolver dbnameResolver) {
		return null;
	}

	public String buildSelectSql(DBNameResolver dbnameResolver) {
		return null;
	}

	public String buildUpdateSql(DBNameResolver dbnameResolver) {
		return null;
	}

	public String getColumnNameByProperty(DBNameResolver dbnameResolver,String propertyName) {
		// Passes the KettleGroupColumnName value for propertyName to the resolver.
		return dbnameResolver.getColumnName(KettleGroupColumnName.valueOf(propertyName));
	}

	public String getLogSequenceName(DBNameResolver dbnameResolver) {
		return dbnameResolver.getLogSequenceName(KettleGroupTableName.userInfo);
	}

	public String getQueryConditionCountSql(List<String> list) throws Exception {
		return null;
	}

	public String getQueryConditionSql(List<String> itemList) throws Exception {
		// itemList is not read; the same query comes back for any input.
		StringBuffer sqlBuff = new StringBuffer();
		// Appending the enum calls its toString, so this yields "select * from T_V_K_GROUP",
		// newest updates first.
		sqlBuff.append(" select * from ").append(KettleGroupTableName.userInfo);
		sqlBuff.append(" order by c_update_time desc ");
		return sqlBuff.toString();
	}

	public String getRecycleTableName(DBNameResolver dbnameResolver) {
		return dbnameResolver.getLogTableName(KettleGroupTableName.userInfo);
	}

	public String getTableName(DBNameResolver dbnameResolver) {
		return dbnameResolver.getTableName(KettleGroupTableName.userInfo);
	}
}
