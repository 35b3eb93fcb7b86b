package com.brabelor.fina.sc.kmchkaffirm.dao;

import com.brabelor.periphral.dao.TableSqlBuilder;

import java.util.List;

/**
 * SQL source for the check confirmations (T_F_SC_CHECK_AFFIRM).
 */
public class KmChkAffirmSqlBuilder extends TableSqlBuilder<KmChkAffirmColumnName> {
	public KmChkAffirmSqlBuilder() {
		super(KmChkAffirmTableName.userInfo, null, KmChkAffirmColumnName.class, null);
	}

	/** Every confirmation, whatever the conditions. */
	@Override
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
