package com.brabelor.fina.sc.kmchkmap.dao;

import com.brabelor.periphral.dao.TableSqlBuilder;

import java.util.HashMap;
import java.util.List;

/**
 * SQL source for the subject check maps (T_F_SC_CHECK_MAP). Condition statements take one array
 * placeholder for each key present, C_PLAN_CODE first, then C_KM_CODE_EX (the order in which
 * KMChkMapDao binds them); the key statements bind plan code, external code and map type.
 */
public class KMChkMapSqlBuilder extends TableSqlBuilder<KMChkMapColumnName> {
	public KMChkMapSqlBuilder() {
		super(KMChkMapTableName.userInfo, KMChkMapTableName.recycle, KMChkMapColumnName.class, null);
	}

	/** The maps are queried by getQueryConditionSql(HashMap) only. */
	@Override
	public String getQueryConditionSql(List<String> paraNameList) throws Exception {
		return null;
	}

	/** " where C_PLAN_CODE = ANY(?) and C_KM_CODE_EX = ANY(?)" for the keys present, else "". */
	private String getWhereSql(HashMap<String, Object> paraMap, String alias) {
		StringBuffer buf = new StringBuffer();
		if (paraMap != null && paraMap.containsKey("C_PLAN_CODE")) {
			buf.append(" where ").append(alias).append("C_PLAN_CODE = ANY(?) ");
		}
		if (paraMap != null && paraMap.containsKey("C_KM_CODE_EX")) {
			buf.append(buf.length() == 0 ? " where " : " and ").append(alias).append("C_KM_CODE_EX = ANY(?) ");
		}
		return buf.toString();
	}

	/** The plan's highest map order, 0 for a plan without maps. Binds the plan code. */
	public String getMaxMapOrderSql() {
		return " select NVL(MAX(N_MAP_ORDER), 0) as N_MAP_ORDER from " + KMChkMapTableName.userInfo
				+ " where C_PLAN_CODE = ? ";
	}

	/** The maps of the chosen plans and external codes, in map order. */
	public String getQueryConditionSql(HashMap<String, Object> paraMap) {
		return " select a.* from " + KMChkMapTableName.userInfo + " a " + getWhereSql(paraMap, "a.")
				+ " order by a.N_MAP_ORDER, a.C_KM_CODE_EX, a.C_KM_CODE_IN ";
	}

	/** Like getQueryConditionSql, for the custom (all-column) query. */
	public String getQueryMyConditionSql(HashMap<String, Object> paraMap) {
		return getQueryConditionSql(paraMap);
	}

	public String getDeleteByConditionSql(HashMap<String, Object> paraMap) {
		return " delete from " + KMChkMapTableName.userInfo + getWhereSql(paraMap, "");
	}

	public String getDeleteByPKSql() {
		return " delete from " + KMChkMapTableName.userInfo + " where C_PLAN_CODE = ? and C_KM_CODE_EX = ? and C_MAP_TYPE = ? ";
	}

	/** Binds audit time, auditor, then the key. */
	public String getAuditByPKSql() {
		return " update " + KMChkMapTableName.userInfo + " set N_CHECK_STATE = 1, C_CHECK_TIME = ?, C_CHECK_BY = ? "
				+ " where C_PLAN_CODE = ? and C_KM_CODE_EX = ? and C_MAP_TYPE = ? ";
	}

	/** Binds audit time, auditor, then the key. */
	public String getUnAuditByPKSql() {
		return " update " + KMChkMapTableName.userInfo + " set N_CHECK_STATE = 0, C_CHECK_TIME = ?, C_CHECK_BY = ? "
				+ " where C_PLAN_CODE = ? and C_KM_CODE_EX = ? and C_MAP_TYPE = ? ";
	}
}
