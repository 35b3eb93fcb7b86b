/*
 * Builds SQL text for the single relation table, appending the table enum so its toString supplies
 * the name. The generic framework methods resolve names through DBNameResolver, while the three
 * custom getters at the end give KettleRelaDao fixed strings for select by group, delete by group
 * and select all.
 */
package com.brabelor.kettle.kettlerela.dao;

import com.brabelor.framework.api.mvc.dao.sql.DBNameResolver;
import com.brabelor.framework.api.mvc.dao.sql.SQLBuilder;

import java.util.List;

public class KettleRelaSqlBuilder implements SQLBuilder {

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

	public String getColumnNameByProperty(DBNameResolver dbNameResolver, String name) {
		// valueOf needs the exact constant name, so "c_GROUP_CODE" resolves but "C_GROUP_CODE"
		// throws IllegalArgumentException.
		return dbNameResolver.getColumnName(KettleRelaColumnName.valueOf(name));
	}

	public String getLogSequenceName(DBNameResolver dbNameResolver) {
		return dbNameResolver.getLogSequenceName(KettleRelaTableName.userInfo);
	}

	public String getQueryConditionCountSql(List<String> paraNameList)
			throws Exception {
		StringBuffer sqlBuff = new StringBuffer();
		// The list is not consulted; this counts every row of the table.
		sqlBuff.append(" select count(*) from ")
				.append(KettleRelaTableName.userInfo);
		return sqlBuff.toString();
	}

	public String getQueryConditionSql(List<String> list) throws Exception {
		StringBuffer sqlBuff = new StringBuffer();
		// Always filters by group code with one placeholder, whatever the list holds, giving the
		// same text as getKettleRelaInfoByGroupCodeSQL.
		sqlBuff.append(" select * from ").append(KettleRelaTableName.userInfo);
		sqlBuff.append(" where c_group_code = ?");
		return sqlBuff.toString();
	}

	public String getRecycleTableName(DBNameResolver dbNameResolver) {
		return dbNameResolver.getLogTableName(KettleRelaTableName.userInfo);
	}

	public String getTableName(DBNameResolver dbNameResolver) {
		return dbNameResolver.getTableName(KettleRelaTableName.userInfo);
	}

	public String getKettleRelaInfoByGroupCodeSQL() {

		StringBuffer sqlBuff = new StringBuffer();
		// Produces " select * from T_V_K_GROUP_IV where c_group_code = ?", bound by the DAO with
		// setString(1, groupCode).
		sqlBuff.append(" select * from ").append(KettleRelaTableName.userInfo);
		sqlBuff.append(" where c_group_code = ?");
		return sqlBuff.toString();
	}
	
	/**
	 * Deletes by group code, removing every row in that group.
	 */
	public String  getDelKettleRelaInfoByGroupCodeSQL(){
		
		StringBuffer sqlBuff = new StringBuffer();
		sqlBuff.append(" delete from ").append(KettleRelaTableName.userInfo);
		sqlBuff.append(" where c_group_code = ?");
		return sqlBuff.toString();
	}
	
	public String getAllKettleRelaInfoSQL() {

		StringBuffer sqlBuff = new StringBuffer();
		// No where clause, so the whole table is returned.
		sqlBuff.append(" select * from ").append(KettleRelaTableName.userInfo);
		return sqlBuff.toString();
	}

}
