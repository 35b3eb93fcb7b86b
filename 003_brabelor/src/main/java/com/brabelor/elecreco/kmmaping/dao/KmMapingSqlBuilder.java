/*
 * Builds the SQL text for reading and maintaining md_km_map rows, joined for reads with t_f_sc_km
 * on km code and plan code. The query and count statements share one WHERE clause built from the
 * caller's parameter names, so both take the same bindings in the same order. The other statements
 * are fixed strings whose placeholders are bound in column order.
 */
package com.brabelor.elecreco.kmmaping.dao;

import com.brabelor.framework.api.mvc.dao.sql.DBNameResolver;
import com.brabelor.framework.api.mvc.dao.sql.SQLBuilder;
import com.brabelor.framework.api.util.StringUtil;

import java.util.List;

public class KmMapingSqlBuilder implements SQLBuilder {

	public KmMapingSqlBuilder() {

	}

	public String buildInsertSql(DBNameResolver resolver) {
		return null;
	}

	public String buildUpdateSql(DBNameResolver resolver) {
		return null;
	}

	public String buildDeleteSql(DBNameResolver resolver) {
		return null;
	}

	public String buildSelectSql(DBNameResolver resolver) {
		return null;
	}

	@Override
	public String getTableName(DBNameResolver resolver) {
		// Resolves the name through the resolver from the kmMap constant, whose text is md_km_map.
		return resolver.getTableName(KmMapingTableName.kmMap);
	}

	@Override
	public String getColumnNameByProperty(DBNameResolver resolver, String name) {
		// The property name goes unchanged into KmMapingColumnName.valueOf, so it must be spelled
		// exactly as that type expects.
		return resolver.getColumnName(KmMapingColumnName.valueOf(name));
	}

	public String getRecycleTableName(DBNameResolver resolver) {
		return null;
	}

	public String getLogSequenceName(DBNameResolver resolver){
		return null;
	}
	
	/**
	 * The left join keeps every mapping row, and the b columns come back null when no t_f_sc_km
	 * row shares both codes. Placeholders follow paraNameList order, so for [YEAR, PORT_CODE] bind
	 * the year, then the fund code.
	 */
	public String getQueryConditionSql(List<String> paraNameList) throws Exception{
		StringBuffer buf = new StringBuffer();
		StringBuffer valueFieldbuf = new StringBuffer();
		setWhereSql(valueFieldbuf, paraNameList);
		buf.append(" select a.c_iden,a.FCURCODE,a.facctcode,a.facctname,a.facctattr,a.FACCTPARENT,a.fyear,a.fjjdm,a.c_km_code,a.c_km_name,a.c_dv_km_cls,b.C_DC_CODE, ");
		buf.append(" b.c_dta_code, b.c_dv_issue_mode, b.c_dv_var_dur, b.c_dv_invest_cls, b.C_DV_ACC_TYPE, b.C_DV_FEE_TYPE, ");
		buf.append(" b.C_DV_JD_WAY,a.c_dai_code,a.c_ca_code,a.c_sec_code,a.c_fee_code,a.c_net_code,a.C_MKT_CODE,a.C_SEC_VAR_CODE,a.C_DS_CODE,a.C_TD_CHAN_CODE,a.c_plan_code ");
		buf.append(" from md_km_map a left join t_f_sc_km b");
		buf.append(" on a.c_km_code = b.c_km_code and a.c_plan_code = b.c_plan_code");
		// An empty list, or one without YEAR or PORT_CODE, leaves the query unfiltered.
		if (valueFieldbuf.length() > 0) {
			buf.append(" WHERE ").append(valueFieldbuf);
		}
		buf.append(" order by C_IDEN desc ");
		return buf.toString();
	}

	/**
	 * Takes the same bindings as getQueryConditionSql, since both use one setWhereSql output.
	 */
	public String getQueryConditionCountSql(List<String> paraNameList) throws Exception{
		StringBuffer buf = new StringBuffer();
		StringBuffer valueFieldbuf = new StringBuffer();
		setWhereSql(valueFieldbuf, paraNameList);
		buf.append(" select count(*) ");
		buf.append(" from md_km_map a left join t_f_sc_km b");
		buf.append(" on a.c_km_code = b.c_km_code and a.c_plan_code = b.c_plan_code");
		if (valueFieldbuf.length() > 0) {
			buf.append(" WHERE ").append(valueFieldbuf);
		}
		return buf.toString();
	}
	/**
	 * Adds one "column = ? AND " per YEAR or PORT_CODE entry and skips other names, so a repeated
	 * name adds a second placeholder. StringUtil.delLastSplitMark is then given the trailing " AND
	 * " to drop. A null list throws NullPointerException in the loop.
	 */
	private void setWhereSql(StringBuffer valueFieldbuf, List<String> paraNameList) {
		for (String fieldedName : paraNameList) {
			if (fieldedName.equals("YEAR")) {
				valueFieldbuf.append("  fyear = ? AND ");
			} else if (fieldedName.equals("PORT_CODE")) {
				valueFieldbuf.append(" fjjdm = ? AND ");
			}
		}
		if (valueFieldbuf.length() > 0) {
			StringUtil.delLastSplitMark(valueFieldbuf, " AND ");
		}
	}
	/**
	 * Writes 27 columns with 27 placeholders; the trailing numbers are running totals. Bind C_IDEN
	 * first and c_plan_code last.
	 */
	public String getInsertKmMapbSQL() {
		StringBuffer sqlBuff = new StringBuffer();
		sqlBuff.append(" insert into md_km_map ");
		sqlBuff.append(" ( C_IDEN,");//1
		sqlBuff.append(" facctcode,facctname,facctattr,");//4
		sqlBuff.append(" fyear,fjjdm,c_km_code,c_km_name,");//8
		sqlBuff.append(" c_dv_km_cls,c_dta_code,c_dv_issue_mode,c_dv_var_dur,c_dv_invest_cls,c_dai_code,");//14
		sqlBuff.append(" c_ca_code,c_sec_code,c_fee_code,c_net_code,C_MKT_CODE,C_SEC_VAR_CODE,C_DV_ACC_TYPE,");//21
		sqlBuff.append(" C_DC_CODE,C_DV_FEE_TYPE,C_DS_CODE,C_TD_CHAN_CODE,C_DV_JD_WAY,c_plan_code");//27
		sqlBuff.append(" )");
		sqlBuff.append(" values ( ?,");//1
		sqlBuff.append(" ?,?,?,?,?,");//6
		sqlBuff.append(" ?,?,?,?,?,");//11
		sqlBuff.append(" ?,?,?,?,?,");//16
		sqlBuff.append(" ?,?,?,?,?,");//21
		sqlBuff.append(" ?,?,?,?,?,?");//27
		sqlBuff.append(" )");
		return sqlBuff.toString();
	}
	/**
	 * Both placeholders take the same C_IDEN. With no matching t_f_sc_km row the seven columns
	 * become null. With more than one distinct combination, the database rejects the update.
	 */
	public String getSetOtherInfoSQL() {
		StringBuffer sqlBuff = new StringBuffer();
		sqlBuff.append(" update md_km_map ");
		sqlBuff.append(" set ( ");
		sqlBuff.append(" c_dta_code,c_dv_issue_mode,c_dv_var_dur,c_dv_invest_cls, ");
		sqlBuff.append(" C_DV_ACC_TYPE,C_DV_FEE_TYPE,C_DV_JD_WAY) = ");
		sqlBuff.append(" (select distinct b.c_dta_code,b.c_dv_issue_mode,b.c_dv_var_dur,b.c_dv_invest_cls,b.C_DV_ACC_TYPE,b.C_DV_FEE_TYPE,b.C_DV_JD_WAY ");
		sqlBuff.append(" from md_km_map a,t_f_sc_km b");
		sqlBuff.append(" where a.c_km_code = b.c_km_code and a.c_plan_Code = b.c_plan_code and a.c_iden = ?) where c_iden = ?");
		return sqlBuff.toString();
	}

	/**
	 * Binds 25 set values, then C_IDEN as parameter 26. The order differs from the insert, with
	 * fyear and fjjdm at 2 and 3.
	 */
	public String getUpdateKmMapbSQL() {
		StringBuffer sqlBuff = new StringBuffer();
		sqlBuff.append(" update md_km_map ");
		sqlBuff.append(" set facctcode= ?,");//1
		sqlBuff.append(" fyear = ?,fjjdm = ?,");//3 
		sqlBuff.append(" facctname = ?,facctattr = ?, ");//5
		sqlBuff.append(" c_km_code = ?,c_km_name = ?, ");//7
		sqlBuff.append(" c_dv_km_cls = ?,c_dta_code = ?,c_dv_issue_mode = ?,c_dv_var_dur = ?,c_dv_invest_cls = ?,c_dai_code = ?, ");//13
		sqlBuff.append(" c_ca_code = ?,c_sec_code = ?,c_fee_code = ?,c_net_code = ?,C_MKT_CODE = ?,C_SEC_VAR_CODE = ?,C_DV_ACC_TYPE = ?, ");//20
		sqlBuff.append(" C_DC_CODE = ?,C_DV_FEE_TYPE = ?,C_DS_CODE = ?,C_TD_CHAN_CODE =?,C_DV_JD_WAY = ? ");//25
		sqlBuff.append(" where C_IDEN = ? ");//26
		return sqlBuff.toString();
	}

	/**
	 * Matches on facctcode, fyear and fjjdm rather than C_IDEN, so every row sharing all three is
	 * removed.
	 */
	public String getDeleteKmMapbSQL() {
		StringBuffer sqlBuff = new StringBuffer();
		sqlBuff.append(" delete from md_km_map ");
		sqlBuff.append(" where facctcode= ? and fyear = ? and fjjdm = ?");
		return sqlBuff.toString();
	}

	/**
	 * Bind the year, then the set id.
	 */
	public String getOldKmCodeSql() {
		StringBuffer sqlBuff = new StringBuffer();
		sqlBuff.append(" select facctcode,facctname,facctattr from t_d_od_km ");
		sqlBuff.append(" where fyear = ? and fsetid = ?");
		return sqlBuff.toString();
	}
	/**
	 * Its one parameter is the port code.
	 */
	public String getPlanCodesSQL() {
		StringBuffer sqlBuff = new StringBuffer();
		sqlBuff.append(" select c_plan_code");
		sqlBuff.append(" from t_e_exec_plan_rela ");
		sqlBuff.append(" where c_port_code = ?");
		return sqlBuff.toString();
	}
}
