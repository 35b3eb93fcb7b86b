package com.brabelor.elecreco.zwhd.vb.dao;

import com.brabelor.framework.api.mvc.dao.sql.DBNameResolver;
import com.brabelor.periphral.dao.BaseSqlBuilder;

/**
 * SQL of the subject transfer (科目表): the old system's account sets and subjects (through a
 * database link: lsetlist, A{year}{set}laccount, the QDII asset-group tables), the grabbed
 * subjects t_d_od_km, the subject map md_km_map, the plan subjects t_f_sc_km and the ignore list
 * t_d_km_ignore. Values are "?" placeholders; only table names built from year and set numbers
 * are spliced in.
 */
public class KmbTransferSqlBuilder extends BaseSqlBuilder {

	// ---- old system
	public String getSetCodeSql() {
		return "select fsetcode from lsetlist where fsetid = ?";
	}

	/** Subjects of an account set, e.g. table A2024005laccount. */
	public String getOldKmCountSql(int year, String setCode) {
		return "select count(*) from A" + year + setCode + "laccount";
	}

	public String getOldKmSql(int year, String setCode) {
		return "select facctcode, facctname, facctattr, facctparent, fcurcode from A" + year + setCode
				+ "laccount order by facctcode";
	}

	public String getAssetGroupSql() {
		return "select distinct fassetgroupcode from tb_sys_assetgroup";
	}

	public String getQdiiSetCodeSql(String groupCode) {
		return "select distinct b.fsetcode from tb_" + groupCode + "_para_portfolio a, lsetlist b"
				+ " where a.fassetcode = b.fsetid and a.fportcode = ?";
	}

	/** QDII subjects: the items of the set's valuation reports of the year. */
	public String getQdiiKmSql(String groupCode) {
		return "select distinct facctcode, facctname, facctclass from tb_" + groupCode + "_rep_guessvalue"
				+ " where fportcode = ? and fdate >= ? and fdate < ? order by facctcode";
	}

	// ---- grabbed subjects
	public String getDelOdKmSql() {
		return "delete from t_d_od_km where fyear = ? and fsetid = ?";
	}

	public String getInsOdKmSql() {
		return "insert into t_d_od_km (fyear, fsetid, fsetcode, facctcode, facctname, facctattr) values (?, ?, ?, ?, ?, ?)";
	}

	public String getUnMappedOldKmbSql() {
		return "select k.fyear, k.fsetid, k.fsetcode, k.facctcode, k.facctname, k.facctattr from t_d_od_km k"
				+ " where k.fyear = ? and k.fsetid = ? and not exists (select 1 from md_km_map m"
				+ " where m.facctcode = k.facctcode and m.fyear = k.fyear and m.fjjdm = k.fsetid) order by k.facctcode";
	}

	public String getOldKmbByAcctCodeSql(boolean allPort, boolean allYear) {
		return "select fyear, fsetid, fsetcode, facctcode, facctname, facctattr from t_d_od_km where facctcode = ?"
				+ scope("fsetid", allPort, allYear) + " order by fsetid, fyear";
	}

	/** Items of the day's imported QDII valuation table that the subject map lacks. */
	public String getQdiiItemSql() {
		return "select distinct trim(g.a0) as facctcode, g.a1 as facctname from t_d_od_gz g"
				+ " where g.c_path = ? and g.ffdate = ? and g.a0 is not null"
				+ " and not exists (select 1 from md_km_map m where m.fyear = ? and m.fjjdm = ? and m.facctcode = trim(g.a0))";
	}

	// ---- subject map
	public String getDelMapSql() {
		return "delete from md_km_map where facctcode = ? and fyear = ? and fjjdm = ?";
	}

	public String getInsMapSql() {
		return "insert into md_km_map (c_iden, facctcode, facctname, facctattr, fyear, fjjdm, c_km_code, c_km_name,"
				+ " c_dv_km_cls, c_dta_code, c_dv_issue_mode, c_dv_var_dur, c_dv_invest_cls, c_dv_acc_type, c_dc_code,"
				+ " c_dv_fee_type, c_dv_jd_way, c_plan_code) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	}

	public String getDelMappedSql(boolean allPort, boolean allYear) {
		return "delete from md_km_map where facctcode = ? and c_km_code = ?" + scope("fjjdm", allPort, allYear);
	}

	public String getPlanCodesSql() {
		return "select c_plan_code from t_e_exec_plan_rela where c_port_code = ? order by c_plan_code";
	}

	/** Subjects of the plans; one "?" per plan code. */
	public String getNewKmbByPlanCodeSql(int planCount) {
		StringBuffer buf = new StringBuffer("select c_km_code, c_km_name, c_km_code_p, c_plan_code, c_dta_code,"
				+ " c_dv_issue_mode, c_dv_var_dur, c_dv_invest_cls, c_dv_acc_type, c_dv_fee_type, c_dv_jd_way, c_dc_code"
				+ " from t_f_sc_km where c_plan_code in (");
		for (int i = 0; i < planCount; i++) {
			buf.append(i == 0 ? "?" : ", ?");
		}
		return buf.append(") order by c_plan_code, c_km_code").toString();
	}

	/** The portfolio condition unless every portfolio is meant, then the year's unless every year. */
	private static String scope(String portColumn, boolean allPort, boolean allYear) {
		return (allPort ? "" : " and " + portColumn + " = ?") + (allYear ? "" : " and fyear = ?");
	}

	// ---- ignore list
	/** Ports and years a relation spreads to: the portfolios and years of the subject map. */
	public String getMapPortYearSql(boolean allPort, boolean allYear) {
		return "select distinct fjjdm, fyear from md_km_map where 1 = 1" + scope("fjjdm", allPort, allYear);
	}

	public String getDelIgnoreSql() {
		return "delete from t_d_km_ignore where c_km_code = ? and facctcode = ? and c_year = ? and c_port_code = ?";
	}

	public String getInsIgnoreSql() {
		return "insert into t_d_km_ignore (c_km_code, facctcode, c_year, c_port_code, c_lr_acct) values (?, ?, ?, ?, ?)";
	}

	public String getClearIgnoreSql(boolean allYear) {
		return "delete from t_d_km_ignore where c_lr_acct = ?" + (allYear ? "" : " and c_year = ?");
	}

	public String getIgnoreSql() {
		return "select c_km_code, facctcode, c_port_code from t_d_km_ignore where c_year = ? and c_lr_acct = ?"
				+ " order by c_port_code, c_km_code";
	}

	// ---- SQLBuilder
	public String getTableName(DBNameResolver dbNameResolver) {
		return "T_D_OD_KM";
	}

	public String getColumnNameByProperty(DBNameResolver dbNameResolver, String propertyName) {
		return "";
	}
}
