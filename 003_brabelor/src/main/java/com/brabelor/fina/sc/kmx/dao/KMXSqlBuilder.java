package com.brabelor.fina.sc.kmx.dao;

import com.brabelor.framework.api.util.StringUtil;
import com.brabelor.periphral.dao.TableSqlBuilder;

import java.util.List;

/**
 * SQL source for the external subjects (T_F_SC_KM_EX).
 */
public class KMXSqlBuilder extends TableSqlBuilder<KMXColumnName> {
	public KMXSqlBuilder() {
		super(KMXTableName.userInfo, KMXTableName.recycle, KMXColumnName.class, "a.C_PLAN_CODE, a.C_KM_CODE");
	}

	/** "delete ... where" one placeholder per condition column, e.g. [C_PLAN_CODE]. */
	public String getDeleteByConditionSql(List<String> paraNameList) {
		StringBuffer whereBuf = new StringBuffer();
		for (String name : paraNameList) {
			whereBuf.append(" ").append(name).append(" = ? AND ");
		}
		StringUtil.delLastSplitMark(whereBuf, " AND ");
		return " delete from " + KMXTableName.userInfo + " where " + whereBuf;
	}
}
