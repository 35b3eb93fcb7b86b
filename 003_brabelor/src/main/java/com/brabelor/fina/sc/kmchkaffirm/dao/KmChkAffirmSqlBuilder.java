package com.brabelor.fina.sc.kmchkaffirm.dao;

import com.brabelor.framework.api.mvc.dao.sql.DBNameResolver;
import com.brabelor.framework.api.mvc.dao.sql.SQLBuilder;

import java.util.List;

/**
 * SQL source for the check confirmations (T_F_SC_CHECK_AFFIRM). The build methods return null.
 */
public class KmChkAffirmSqlBuilder implements SQLBuilder {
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
		return dbNameResolver.getColumnName(KmChkAffirmColumnName.valueOf(propertyName));
	}

	public String getLogSequenceName(DBNameResolver dbNameResolver) {
		return dbNameResolver.getLogSequenceName(KmChkAffirmTableName.userInfo);
	}

	public String getRecycleTableName(DBNameResolver dbNameResolver) {
		return dbNameResolver.getLogTableName(KmChkAffirmTableName.userInfo);
	}

	public String getTableName(DBNameResolver dbNameResolver) {
		return dbNameResolver.getTableName(KmChkAffirmTableName.userInfo);
	}

	public String getQueryConditionCountSql(List<String> paraNameList) throws Exception {
		return null;
	}

	public String getQueryConditionSql(List<String> paraNameList) throws Exception {
		return " select a.* from " + KmChkAffirmTableName.userInfo + " a order by a.D_AFFIRM, a.C_PLAN_CODE ";
	}

	/** Binds plan code, then the day as yyyy-MM-dd text. */
	public String getKmAffirmByPlanCodeSql() {
		return " select a.* from " + KmChkAffirmTableName.userInfo
				+ " a where a.C_PLAN_CODE = ? and a.D_AFFIRM = to_date(?, 'yyyy-MM-dd') ";
	}

	/** Binds one array of plan codes. */
	public String delChkAffirmSql() {
		return " delete from " + KmChkAffirmTableName.userInfo + " where C_PLAN_CODE = ANY(?) ";
	}
}
