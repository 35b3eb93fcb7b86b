package com.brabelor.fina.sc.kmxplan.dao;

import com.brabelor.periphral.dao.TableSqlBuilder;

/**
 * SQL source for the external subject plans (T_F_SC_KM_EX_PLAN).
 */
public class KmxPlanSqlBuilder extends TableSqlBuilder<KmxPlanColumnName> {
	public KmxPlanSqlBuilder() {
		super(KmxPlanTableName.userInfo, KmxPlanTableName.recycle, KmxPlanColumnName.class, "a.C_PLAN_CODE");
	}
}
