package com.brabelor.elecreco.zwhd.vb.dao;

import com.brabelor.framework.api.mvc.dao.sql.DBNameResolver;
import com.brabelor.periphral.dao.BaseSqlBuilder;

/**
 * Opening-balance (期初数) reconciliation query: the new system's year-opening stock T_D_AI_STOCK (A,
 * c_year_month yyyy00) against the old system's QC file rows of T_D_OD_YE (C, C_CFG_CODE 'QCS')
 * through the subject map MD_KM_MAP (B). Same columns as the balance-sheet query.
 */
public class QCSSqlBuilder extends BaseSqlBuilder {

	/** New system: parameters port, year-month, stock date. */
	private static final String NEW_SIDE = " (select a1.* from T_D_AI_STOCK a1 where a1.c_port_code = ? and a1.c_year_month = ? and a1.d_stock = ?) ";

	/** Old system: parameters date, port. */
	private static final String OLD_SIDE = " (select * from T_D_OD_YE where D_DATE = ? and substr(C_PATH, 3, instr(C_PATH, '.')-3) = ? and C_CFG_CODE = 'QCS') ";

	/** Subject map of the port for the year: parameters port, year. */
	private static final String MAP = " (SELECT * FROM MD_KM_MAP WHERE TRIM(FJJDM) = ? and FYEAR = ?) ";

	/** The mapped new subject code, with its placeholder filled from the map row. */
	private static final String MAPPED_KM = " case when instr(B.C_KM_CODE,'<SEC>') > 0 then REPLACE(B.C_KM_CODE, '<SEC>', B.C_SEC_CODE) "
			+ " when instr(B.C_KM_CODE,'<FEE>') > 0 then REPLACE(B.C_KM_CODE, '<FEE>', B.C_FEE_CODE) "
			+ " when instr(B.C_KM_CODE,'<CA>') > 0 then REPLACE(B.C_KM_CODE, '<CA>', B.C_CA_CODE) "
			+ " when instr(B.C_KM_CODE,'<TD_CHAN>') > 0 then REPLACE(B.C_KM_CODE, '<TD_CHAN>', B.C_TD_CHAN_CODE) "
			+ " when instr(B.C_KM_CODE,'<PORT_CLS>') > 0 then REPLACE(B.C_KM_CODE, '<PORT_CLS>', B.C_PORT_CLS_CODE) "
			+ " ELSE B.C_KM_CODE END ";

	/**
	 * Placeholders in text order: mapped rows (port, year; date, port; port, year-month, stock
	 * date), old-only rows (date, port; port, year; date, port), new-only rows (port, year-month,
	 * stock date; port, year; port, year-month, stock date), ignore list (year, port).
	 */
	public String getDetailDataSql() {
		StringBuffer buf = new StringBuffer();
		buf.append(" select * from (");
		buf.append(" SELECT DISTINCT TRIM(B.FJJDM) AS C_PORT_CODE, A.C_KM_CODE, A.C_KM_NAME, '' AS C_DC_CODE, ");
		buf.append(" A.N_AMOUNT, A.N_ORIG_MONEY, A.N_PORT_MONEY, ");
		buf.append(" C.FACCTCODE AS C_KM_CODE2, C.FACCTNAME AS C_KM_NAME2, ");
		buf.append(" NVL(C.FASTARTBAL, 0) AS N_AMOUNT2, NVL(C.FSTARTBAL, 0) AS N_ORIG_MONEY2, NVL(C.FBSTARTBAL, 0) AS N_PORT_MONEY2, ");
		buf.append(" NVL(A.N_AMOUNT,0) - NVL(C.FASTARTBAL, 0) AS N_AMOUNT_DIFF, ");
		buf.append(" NVL(A.N_ORIG_MONEY,0) - NVL(C.FSTARTBAL, 0) AS N_ORIG_MONEY_DIFF, ");
		buf.append(" NVL(A.N_PORT_MONEY,0) - NVL(C.FBSTARTBAL, 0) AS N_PORT_MONEY_DIFF, ");
		buf.append(" CASE when A.C_KM_CODE is null or C.FACCTCODE is null then 1 ");
		buf.append(" WHEN NVL(A.N_AMOUNT,0) = NVL(C.FASTARTBAL, 0) AND NVL(A.N_ORIG_MONEY,0) = NVL(C.FSTARTBAL, 0) ");
		buf.append(" AND NVL(A.N_PORT_MONEY,0) = NVL(C.FBSTARTBAL, 0) then 0 else 1 end DIFF ");
		buf.append(" FROM").append(MAP).append("B LEFT JOIN").append(OLD_SIDE).append("C ON B.FACCTCODE = TRIM(C.FACCTCODE) ");
		buf.append(" LEFT JOIN").append(NEW_SIDE).append("A ON A.C_KM_CODE =").append(MAPPED_KM);
		buf.append(" WHERE A.C_KM_CODE IS NOT NULL OR C.FACCTCODE IS NOT NULL ");
		// old-system rows without a mapped counterpart
		buf.append(" UNION SELECT DISTINCT TRIM(substr(A.C_PATH,3,instr(A.C_PATH,'.')-3)) AS C_PORT_CODE, ");
		buf.append(" '' AS C_KM_CODE, '' AS C_KM_NAME, '' AS C_DC_CODE, 0 AS N_AMOUNT, 0 AS N_ORIG_MONEY, 0 AS N_PORT_MONEY, ");
		buf.append(" A.FACCTCODE AS C_KM_CODE2, A.FACCTNAME AS C_KM_NAME2, ");
		buf.append(" NVL(A.FASTARTBAL, 0) AS N_AMOUNT2, NVL(A.FSTARTBAL, 0) AS N_ORIG_MONEY2, NVL(A.FBSTARTBAL, 0) AS N_PORT_MONEY2, ");
		buf.append(" 0 - NVL(A.FASTARTBAL, 0) AS N_AMOUNT_DIFF, 0 - NVL(A.FSTARTBAL, 0) AS N_ORIG_MONEY_DIFF, ");
		buf.append(" 0 - NVL(A.FBSTARTBAL, 0) AS N_PORT_MONEY_DIFF, 1 AS DIFF ");
		buf.append(" FROM").append(OLD_SIDE).append("A WHERE TRIM(A.FACCTCODE) NOT IN (SELECT DISTINCT TRIM(C.FACCTCODE) FROM");
		buf.append(MAP).append("B JOIN").append(OLD_SIDE).append("C ON B.FACCTCODE = TRIM(C.FACCTCODE)) ");
		// new-system rows without a mapped counterpart
		buf.append(" UNION SELECT DISTINCT A.C_PORT_CODE, A.C_KM_CODE, A.C_KM_NAME, '' AS C_DC_CODE, ");
		buf.append(" A.N_AMOUNT, A.N_ORIG_MONEY, A.N_PORT_MONEY, '' AS C_KM_CODE2, '' AS C_KM_NAME2, ");
		buf.append(" 0 AS N_AMOUNT2, 0 AS N_ORIG_MONEY2, 0 AS N_PORT_MONEY2, NVL(A.N_AMOUNT, 0) AS N_AMOUNT_DIFF, ");
		buf.append(" NVL(A.N_ORIG_MONEY, 0) AS N_ORIG_MONEY_DIFF, NVL(A.N_PORT_MONEY, 0) AS N_PORT_MONEY_DIFF, 1 AS DIFF ");
		buf.append(" FROM").append(NEW_SIDE).append("A WHERE A.C_KM_CODE NOT IN (SELECT A.C_KM_CODE FROM");
		buf.append(MAP).append("B JOIN").append(NEW_SIDE).append("A ON A.C_KM_CODE =").append(MAPPED_KM).append(") ");
		buf.append(" ) qcs");
		buf.append(" where not exists (select 1 from t_d_km_ignore tdki where qcs.C_KM_CODE = tdki.C_KM_CODE");
		buf.append(" and qcs.C_KM_CODE2 = tdki.facctcode and tdki.c_year = ? and tdki.c_port_code = ?)");
		return buf.toString();
	}

	public String getTableName(DBNameResolver dbNameResolver) {
		return "T_D_AI_STOCK";
	}

	/** Same result columns as the balance-sheet query. */
	public String getColumnNameByProperty(DBNameResolver dbNameResolver, String propertyName) {
		return dbNameResolver.getColumnName(YebHdColumnName.valueOf(propertyName));
	}
}
