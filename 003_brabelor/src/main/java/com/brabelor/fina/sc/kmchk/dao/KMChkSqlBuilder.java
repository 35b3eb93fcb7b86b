package com.brabelor.fina.sc.kmchk.dao;

import com.brabelor.periphral.dao.TableSqlBuilder;

/**
 * SQL source for the account check plans (T_F_SC_CHECK_PLAN).
 */
public class KMChkSqlBuilder extends TableSqlBuilder<KMChkColumnName> {
	public KMChkSqlBuilder() {
		super(KMChkTableName.userInfo, KMChkTableName.recycle, KMChkColumnName.class, "a.N_CHECK_STATE, a.C_PLAN_CODE");
	}
}
