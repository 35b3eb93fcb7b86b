package com.brabelor.fina.sc.kmxplan.dao;

import com.brabelor.framework.api.mvc.dao.sql.DBNameResolver;
import com.brabelor.framework.api.mvc.dao.sql.SQLBuilder;
import com.brabelor.framework.api.mvc.dao.sql.SqlUtil;
import com.brabelor.framework.api.util.StringUtil;

import java.util.List;

/**
 * SQL source for the external subject plans (T_F_SC_KM_EX_PLAN). The build methods return null; the condition query takes one placeholder
 * per condition name, in list order.
 */
public class KmxPlanSqlBuilder implements SQLBuilder {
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
		return dbNameResolver.getColumnName(KmxPlanColumnName.valueOf(propertyName));
	}

	public String getLogSequenceName(DBNameResolver dbNameResolver) {
		return dbNameResolver.getLogSequenceName(KmxPlanTableName.userInfo);
	}

	public String getRecycleTableName(DBNameResolver dbNameResolver) {
		return dbNameResolver.getTableName(KmxPlanTableName.recycle);
	}

	public String getTableName(DBNameResolver dbNameResolver) {
		return dbNameResolver.getTableName(KmxPlanTableName.userInfo);
	}

	public String getQueryConditionCountSql(List<String> paraNameList) throws Exception {
		return null;
	}

	public String getQueryConditionSql(List<String> paraNameList) throws Exception {
		StringBuffer buf = new StringBuffer();
		StringBuffer whereBuf = new StringBuffer();
		whereBuf.append(SqlUtil.getCheckStateClause(paraNameList, "a"));
		for (String name : paraNameList) {
			if (!"N_CHECK_STATE".equals(name) && !SqlUtil.SEARCH_TYPE.equals(name)) {
				whereBuf.append(" a.").append(name).append(" = ? AND ");
			}
		}
		buf.append(" select a.* from ").append(KmxPlanTableName.userInfo).append(" a ");
		if (whereBuf.length() > 0) {
			StringUtil.delLastSplitMark(whereBuf, " AND ");
			buf.append(" where ").append(whereBuf);
		}
		buf.append(" order by a.C_PLAN_CODE ");
		return buf.toString();
	}
}
