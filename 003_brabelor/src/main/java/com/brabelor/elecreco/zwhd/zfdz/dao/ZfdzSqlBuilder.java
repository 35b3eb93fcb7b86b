/*
 * Builds Oracle SQL text that totals a portfolio's subject balances, period amounts, valuation
 * statistics and trade data, along with drill-down queries that break the same figures out per
 * child portfolio. The class has no fields, and each query builder fills its own new StringBuffer
 * and returns the finished string, so the methods can be called in any order. The summary queries
 * put the portfolio's own amounts in one UNION ALL branch and zero-valued rows for its child
 * portfolios in another, then sum both under one outer GROUP BY. Most inputs are left as ?
 * placeholders that the caller binds by position, while level numbers, and in getExtraStatDataSql
 * the map values, are written into the text itself. The interface's generic statement hooks return
 * null; only the table and column name lookups go through the DBNameResolver.
 */
package com.brabelor.elecreco.zwhd.zfdz.dao;

import com.brabelor.framework.api.mvc.dao.sql.DBNameResolver;
import com.brabelor.framework.api.mvc.dao.sql.SQLBuilder;
import com.brabelor.framework.api.util.StringUtil;

import java.util.HashMap;
import java.util.List;

/**
 * Only the name lookups and the specialised query builders below produce anything; the generic
 * insert, update, delete, select, log-sequence and condition builders return null.
 */
public class ZfdzSqlBuilder implements SQLBuilder{

	public String buildDeleteSql(DBNameResolver arg0) {
		return null;
	}

	public String buildInsertSql(DBNameResolver arg0) {
		return null;
	}

	public String buildSelectSql(DBNameResolver arg0) {
		return null;
	}

	public String buildUpdateSql(DBNameResolver arg0) {
		return null;
	}

	/**
	 * The property name has to match a ZfdzColumnName value name, because the lookup goes through
	 * valueOf before the resolver is asked for the physical column.
	 */
	@Override
	public String getColumnNameByProperty(DBNameResolver nameResolver,
			String column) {
		return nameResolver.getColumnName(ZfdzColumnName.valueOf(column));
	}

	public String getLogSequenceName(DBNameResolver arg0) {
		return null;
	}

	@Override
	public String getQueryConditionCountSql(List<String> column) throws Exception {
		return null;
	}

	@Override
	public String getQueryConditionSql(List<String> column) throws Exception {
		return null;
	}

	/**
	 * The recycle table resolves from ZfdzTableName.recycle and the main table from
	 * ZfdzTableName.userInfo, both through the same resolver instance the caller passes in.
	 */
	public String getRecycleTableName(DBNameResolver nameResolver) {
		return nameResolver.getTableName(ZfdzTableName.recycle);
	}

	@Override
	public String getTableName(DBNameResolver nameResolver) {
		return nameResolver.getTableName(ZfdzTableName.userInfo);
	}

	/**
	 * 从新科目表查询余额表数据
	 * @param intgr 为三级科目编码 标识
	 * @param kmCLevel 展示级别 
	 * @return
	 */
	public String getQueryYEBDataSql( int intgr, int kmCLevel ) {
        // The statement carries twelve ? placeholders, bound in text order: name-source flag,
        // level offset, level offset, portfolio, stock date, portfolio for the plan lookup, then
        // the same six again for the child branch, where both portfolio slots take a parent code
        // whose UNIT_LAYER children are read. intgr and kmCLevel never become placeholders; they
        // are written into the text as number literals.
        String sSelectSQL;

        // Three layers: the innermost select (BB) rewrites raw stock rows into display and parent
        // codes, the middle selects group each branch per subject, and the outer select merges the
        // two UNION ALL branches.
        StringBuffer sbSelectSQL = new StringBuffer();
        //查询
        sbSelectSQL.append( " SELECT N_KM_LEVEL, " );
        sbSelectSQL.append( " C_KM_CODE, " );
        sbSelectSQL.append( " C_KM_CODE_P, " );
        sbSelectSQL.append( " C_KM_NAME, " );
        sbSelectSQL.append( " C_KEY_CODE, " );
        sbSelectSQL.append( " C_KEY_NAME, " );
        sbSelectSQL.append( " SUM(N_YE_ZZ) AS N_YE_ZZ, " ); 
        sbSelectSQL.append( " SUM(N_YE_FZZJ) AS N_YE_FZZJ, " );
        sbSelectSQL.append( " SUM(N_YE_CY) AS N_YE_CY, " );
        sbSelectSQL.append( " SUM(N_ZZSL) AS N_ZZSL, " );
        sbSelectSQL.append( " SUM(N_FZSL_TOTAL) AS N_FZSL_TOTAL, " );
        sbSelectSQL.append( " SUM(N_SLCY) AS N_SLCY " );
        sbSelectSQL.append( " FROM (" );
        sbSelectSQL.append( " SELECT N_KM_LEVEL, " );
        sbSelectSQL.append( " C_KM_CODE, " );
        sbSelectSQL.append( " C_KM_CODE_P, " );
        sbSelectSQL.append( " C_KM_NAME, " );
        sbSelectSQL.append( " C_KEY_CODE, " );
        sbSelectSQL.append( " C_KEY_NAME, " );
        sbSelectSQL.append( " SUM(N_YE_ZZ) AS N_YE_ZZ, " );  
        sbSelectSQL.append( " SUM(N_YE_FZZJ) AS N_YE_FZZJ, " );
        sbSelectSQL.append( " SUM(N_YE_CY) AS N_YE_CY, " );
        sbSelectSQL.append( " SUM(N_ZZSL) AS N_ZZSL, " );
        sbSelectSQL.append( " SUM(N_FZSL_TOTAL) AS N_FZSL_TOTAL, " );
        sbSelectSQL.append( " SUM(N_SLCY) AS N_SLCY " );
        // GETKM_LEVEL is applied to BB.C_KM_CODE, which is already the GETLEVEL_KM output, so
        // N_KM_LEVEL follows the rewritten code rather than the raw A.C_KM_CODE.
        sbSelectSQL.append( " FROM (SELECT GETKM_LEVEL(BB.C_KM_CODE) AS N_KM_LEVEL, " );
        sbSelectSQL.append( " BB.C_KM_CODE, " );
        sbSelectSQL.append( " BB.C_KM_CODE_P, " );
        sbSelectSQL.append( " CASE " );
        // The first placeholder picks the name source: a bound 1 keeps the name stored on the
        // stock row, any other value takes the name from the plan's subject table, which is null
        // when the left join found no subject with that code.
        sbSelectSQL.append( " WHEN ? = 1 THEN " );
        sbSelectSQL.append( " BB.C_KM_NAME " );
        sbSelectSQL.append( " ELSE " );
        sbSelectSQL.append( " C.C_KM_NAME " );
        sbSelectSQL.append( " END C_KM_NAME, " );
        sbSelectSQL.append( " '' AS C_KEY_CODE, " );
        sbSelectSQL.append( " '' AS C_KEY_NAME, " );
        sbSelectSQL.append( " BB.N_YE_ZZ, " );//N_YE_ZZ 
        sbSelectSQL.append( " BB.N_YE_FZZJ, " );//N_YE_FZZJ 
        sbSelectSQL.append( " BB.N_YE_CY, " );//N_YE_CY 
        sbSelectSQL.append( " BB.N_ZZSL, " );//N_ZZSL   
        sbSelectSQL.append( " BB.N_FZSL_TOTAL, " );//N_FZSL_TOTAL 
        sbSelectSQL.append( " BB.N_SLCY " );//N_SLCY
        // BB replaces each stock row's code and parent code with GETLEVEL_KM results for the raw
        // code; the grouping above works on those rewritten codes, and the join below matches plan
        // subjects on the rewritten C_KM_CODE.
        sbSelectSQL.append( " FROM ((SELECT GETLEVEL_KM(A.C_KM_CODE, " );
        sbSelectSQL.append( " CASE " );
        // LENGTH minus LENGTH after removing dots counts the dots in the code; for '1002.01.03'
        // that is 2, so with 2 bound to the next placeholder the left side is 2 + (2 - 2) = 2.
        sbSelectSQL.append( " WHEN (LENGTH(A.C_KM_CODE) - " );
        sbSelectSQL.append( " LENGTH(REPLACE(A.C_KM_CODE, '.', ''))) + " );
        sbSelectSQL.append( " (2 - ?) > " );
        // Threshold and THEN value are computed in Java. With intgr 3 and kmCLevel 4 the threshold
        // is 4 - 1 - 2 * (3 - 1) = -1 and the value passed to GETLEVEL_KM is 4 - 3 + 1 = 2; rows
        // failing the test pass 0 instead.
        sbSelectSQL.append( kmCLevel - 1 - 2 * (intgr - 1) );
        sbSelectSQL.append( " THEN " );
        sbSelectSQL.append( kmCLevel - intgr + 1 );
        sbSelectSQL.append( " ELSE " );
        sbSelectSQL.append( " 0 " );
        sbSelectSQL.append( " END) AS C_KM_CODE, " );
        sbSelectSQL.append( " GETLEVEL_KM(A.C_KM_CODE, " );
        sbSelectSQL.append( " CASE " );
        sbSelectSQL.append( " WHEN (LENGTH(A.C_KM_CODE) - " );
        sbSelectSQL.append( " LENGTH(REPLACE(A.C_KM_CODE, '.', ''))) + " );
        sbSelectSQL.append( " (2 - ?) > " );
        sbSelectSQL.append( kmCLevel - 1 - 2 * (intgr - 1) );
        sbSelectSQL.append( " THEN " );
        // Without this case equal levels would append kmCLevel - intgr = 0, the same number as the
        // ELSE branch, so matching and non-matching rows would pass the same value; the literal 1
        // keeps them apart. With intgr 3 and kmCLevel 5 the other path appends 2.
        if(kmCLevel==intgr){
        	sbSelectSQL.append( 1 );//展示级别与展开级别 相同时 为1 
        }else{
        	sbSelectSQL.append(kmCLevel-intgr);
        }
        sbSelectSQL.append( " ELSE " );
        sbSelectSQL.append( " 0 " );
        sbSelectSQL.append( " END) AS C_KM_CODE_P, " );
        sbSelectSQL.append( " A.C_KM_NAME, " );
        // Ledger and difference columns get the same product of money and the item's N_FUND_WAY,
        // while the auxiliary columns are 0; NVL turns a null in either factor into 0, so every
        // amount in this branch is a number.
        sbSelectSQL.append( " NVL(A.N_PORT_MONEY * B.N_FUND_WAY, 0) N_YE_ZZ, " );//N_YE_ZZ 
        sbSelectSQL.append( " 0 N_YE_FZZJ, " );//N_YE_FZZJ 
        sbSelectSQL.append( " NVL(A.N_PORT_MONEY * B.N_FUND_WAY, 0) N_YE_CY, " );//N_YE_CY 
        sbSelectSQL.append( " NVL(A.N_AMOUNT * B.N_FUND_WAY, 0) N_ZZSL, " );//N_ZZSL
        sbSelectSQL.append( " 0 N_FZSL_TOTAL, " );//N_FZSL_TOTAL 
        sbSelectSQL.append( " NVL(A.N_AMOUNT * B.N_FUND_WAY, 0) N_SLCY " );//N_SLCY
        // Stock rows join T_S_DAI_ITEM on C_DAI_CODE as an inner join, so a stock row without a
        // matching item is left out rather than counted as zero.
        sbSelectSQL.append( " FROM T_D_AI_STOCK A, T_S_DAI_ITEM B " );
        // SUBSTR with start -2 takes the last two characters, so only rows whose C_YEAR_MONTH does
        // not end in '00' are read.
        sbSelectSQL.append( " WHERE SUBSTR(A.C_YEAR_MONTH, -2, 2) <> '00' " );
        sbSelectSQL.append( " AND A.C_KM_CODE IS NOT NULL " );
        sbSelectSQL.append( " AND A.C_DAI_CODE = B.C_DAI_CODE " );
        sbSelectSQL.append( " AND C_PORT_CODE = ? " );
        sbSelectSQL.append( " AND D_STOCK = ? " );
        // The left join keeps every stock row even when the portfolio's AO_LEVEL plan has no
        // subject with the rewritten code, so amounts are kept while only the name may be missing.
        sbSelectSQL.append( " ) BB LEFT JOIN (SELECT * " );
        sbSelectSQL.append( " FROM T_F_SC_KM KM " );
        sbSelectSQL.append( " WHERE KM.C_PLAN_CODE IN " );
        sbSelectSQL.append( " (SELECT RELA.C_PLAN_CODE " );
        sbSelectSQL.append( " FROM V_E_EXEC_PLAN_RELA RELA " );
        sbSelectSQL.append( " WHERE RELA.C_PLAN_TYPE = 'AO_LEVEL' " );
        sbSelectSQL.append( " AND RELA.C_PORT_CODE = ?)) C ON " );
        sbSelectSQL.append( " BB.C_KM_CODE = C.C_KM_CODE)) " );
        // Rows with a null rewritten code are dropped, and so are rows whose rewritten parent is
        // one of the two listed codes; NOT IN also rejects rows whose C_KM_CODE_P is null, since
        // the comparison is not true for null.
        sbSelectSQL.append( " WHERE C_KM_CODE IS NOT NULL " );
        sbSelectSQL.append( " AND C_KM_CODE_P NOT IN ('4104.01.01', '4104.01.02') " );
        // This grouping already totals each subject within the branch; the outer GROUP BY then
        // merges the two branches.
        sbSelectSQL.append( " GROUP BY N_KM_LEVEL, " );
        sbSelectSQL.append( " C_KM_CODE, " );
        sbSelectSQL.append( " C_KM_CODE_P, " );
        sbSelectSQL.append( " C_KM_NAME, " );
        sbSelectSQL.append( " C_KEY_CODE, " );
        sbSelectSQL.append( " C_KEY_NAME " );
        // Child branch: the same code derivation over child portfolios, but every amount is a
        // literal 0, so it contributes keys and no money or quantity.
        sbSelectSQL.append( " UNION ALL" );
        sbSelectSQL.append( " SELECT N_KM_LEVEL, " );
        sbSelectSQL.append( " C_KM_CODE, " );
        sbSelectSQL.append( " C_KM_CODE_P, " );
        sbSelectSQL.append( " C_KM_NAME, " );
        sbSelectSQL.append( " C_KEY_CODE, " );
        sbSelectSQL.append( " C_KEY_NAME, " );
        sbSelectSQL.append( " SUM(N_YE_ZZ) AS N_YE_ZZ, " );  
        sbSelectSQL.append( " SUM(N_YE_FZZJ) AS N_YE_FZZJ, " );
        sbSelectSQL.append( " SUM(N_YE_CY) AS N_YE_CY, " );
        sbSelectSQL.append( " SUM(N_ZZSL) AS N_ZZSL, " );
        sbSelectSQL.append( " SUM(N_FZSL_TOTAL) AS N_FZSL_TOTAL, " );
        sbSelectSQL.append( " SUM(N_SLCY) AS N_SLCY " );
        sbSelectSQL.append( " FROM (SELECT GETKM_LEVEL(BB.C_KM_CODE) AS N_KM_LEVEL, " );
        sbSelectSQL.append( " BB.C_KM_CODE, " );
        sbSelectSQL.append( " BB.C_KM_CODE_P, " );
        sbSelectSQL.append( " CASE " );
        sbSelectSQL.append( " WHEN ? = 1 THEN " );
        sbSelectSQL.append( " BB.C_KM_NAME " );
        sbSelectSQL.append( " ELSE " );
        sbSelectSQL.append( " C.C_KM_NAME " );
        sbSelectSQL.append( " END C_KM_NAME, " );
        sbSelectSQL.append( " '' AS C_KEY_CODE, " );
        sbSelectSQL.append( " '' AS C_KEY_NAME, " );
        sbSelectSQL.append( " BB.N_YE_ZZ, " );//N_YE_ZZ 
        sbSelectSQL.append( " BB.N_YE_FZZJ, " );//N_YE_FZZJ 
        sbSelectSQL.append( " BB.N_YE_CY, " );//N_YE_CY 
        sbSelectSQL.append( " BB.N_ZZSL, " );//N_ZZSL   
        sbSelectSQL.append( " BB.N_FZSL_TOTAL, " );//N_FZSL_TOTAL 
        sbSelectSQL.append( " BB.N_SLCY " );//N_SLCY
        sbSelectSQL.append( " FROM ((SELECT GETLEVEL_KM(A.C_KM_CODE, " );
        sbSelectSQL.append( " CASE " );
        sbSelectSQL.append( " WHEN (LENGTH(A.C_KM_CODE) - " );
        sbSelectSQL.append( " LENGTH(REPLACE(A.C_KM_CODE, '.', ''))) + " );
        sbSelectSQL.append( " (2 - ?) > " );
        sbSelectSQL.append( kmCLevel - 1 - 2 * (intgr - 1) );
        sbSelectSQL.append( " THEN " );
        sbSelectSQL.append( kmCLevel - intgr + 1 );
        sbSelectSQL.append( " ELSE " );
        sbSelectSQL.append( " 0 " );
        sbSelectSQL.append( " END) AS C_KM_CODE, " );
        sbSelectSQL.append( " GETLEVEL_KM(A.C_KM_CODE, " );
        sbSelectSQL.append( " CASE " );
        sbSelectSQL.append( " WHEN (LENGTH(A.C_KM_CODE) - " );
        sbSelectSQL.append( " LENGTH(REPLACE(A.C_KM_CODE, '.', ''))) + " );
        sbSelectSQL.append( " (2 - ?) > " );
        sbSelectSQL.append( kmCLevel - 1 - 2 * (intgr - 1) );
        sbSelectSQL.append( " THEN " );
        if(kmCLevel==intgr){
        	sbSelectSQL.append( 1 );//展示级别与展开级别 相同时 为1 
        }else{
        	sbSelectSQL.append( kmCLevel-intgr );
        }
        sbSelectSQL.append( " ELSE " );
        sbSelectSQL.append( " 0 " );
        sbSelectSQL.append( " END) AS C_KM_CODE_P, " );
        sbSelectSQL.append( " A.C_KM_NAME, " );
        sbSelectSQL.append( " 0 N_YE_ZZ, " );//N_YE_ZZ 
        sbSelectSQL.append( " 0 N_YE_FZZJ, " );//N_YE_FZZJ 
        sbSelectSQL.append( " 0 N_YE_CY, " );//N_YE_CY 
        sbSelectSQL.append( " 0 N_ZZSL, " );//N_ZZSL
        sbSelectSQL.append( " 0 N_FZSL_TOTAL, " );//N_FZSL_TOTAL 
        sbSelectSQL.append( " 0 N_SLCY " );//N_SLCY
        sbSelectSQL.append( " FROM T_D_AI_STOCK A, T_S_DAI_ITEM B " );
        sbSelectSQL.append( " WHERE SUBSTR(A.C_YEAR_MONTH, -2, 2) <> '00' " );
        sbSelectSQL.append( " AND A.C_KM_CODE IS NOT NULL " );
        sbSelectSQL.append( " AND A.C_DAI_CODE = B.C_DAI_CODE " );
        // Children are the portfolios whose parent code equals the bound value and whose
        // C_DV_PORT_CODE is 'UNIT_LAYER'; the date placeholder after it is bound separately.
        sbSelectSQL.append( " AND C_PORT_CODE  in (select c_port_code from t_p_ab_port where c_port_code_p = ? and c_dv_port_code ='UNIT_LAYER') " );
        sbSelectSQL.append( " AND D_STOCK = ? " );
        sbSelectSQL.append( " ) BB LEFT JOIN (SELECT * " );
        sbSelectSQL.append( " FROM T_F_SC_KM KM " );
        sbSelectSQL.append( " WHERE KM.C_PLAN_CODE IN " );
        sbSelectSQL.append( " (SELECT RELA.C_PLAN_CODE " );
        sbSelectSQL.append( " FROM V_E_EXEC_PLAN_RELA RELA " );
        sbSelectSQL.append( " WHERE RELA.C_PLAN_TYPE = 'AO_LEVEL' " );
        // The plan lookup here also uses the child set, so names come from any AO_LEVEL plan
        // linked to one of those children.
        sbSelectSQL.append( " AND RELA.C_PORT_CODE in (select c_port_code from t_p_ab_port where c_port_code_p = ? and c_dv_port_code ='UNIT_LAYER'))) C ON " );
        sbSelectSQL.append( " BB.C_KM_CODE = C.C_KM_CODE)) " );
        sbSelectSQL.append( " WHERE C_KM_CODE IS NOT NULL " );
        sbSelectSQL.append( " AND C_KM_CODE_P NOT IN ('4104.01.01', '4104.01.02') " );
        sbSelectSQL.append( " GROUP BY N_KM_LEVEL, " );
        sbSelectSQL.append( " C_KM_CODE, " );
        sbSelectSQL.append( " C_KM_CODE_P, " );
        sbSelectSQL.append( " C_KM_NAME, " );
        sbSelectSQL.append( " C_KEY_CODE, " );
        sbSelectSQL.append( " C_KEY_NAME " );
        sbSelectSQL.append( " ) " );
        sbSelectSQL.append( " GROUP BY N_KM_LEVEL, " );
        sbSelectSQL.append( " C_KM_CODE, " );
        sbSelectSQL.append( " C_KM_CODE_P, " );
        sbSelectSQL.append( " C_KM_NAME, " );
        sbSelectSQL.append( " C_KEY_CODE, " );
        sbSelectSQL.append( " C_KEY_NAME " );
        // Rows are ordered by the rewritten subject code, not by level.
        sbSelectSQL.append( " ORDER BY C_KM_CODE " );
        sSelectSQL = sbSelectSQL.toString();

        return sSelectSQL;
    }

	/**
	 * 新科目编码 查询余额表 选中数据 下钻内容查询sql
	 * @return
	 */
	 public String getQueryYEBDataDetailSql(){
	        // Three placeholders in order: parent portfolio, stock date and a close cut-off date.
	        // Children must have N_CHECK_STATE 1 and are dropped when their product state is 'PS6'
	        // with D_CLOSE on or before the cut-off. Each amount is multiplied by N_FUND_WAY and
	        // NVL is applied before SUM, so a null factor counts as 0.
	        StringBuffer sbSelectSQL_sub = new StringBuffer();
	        sbSelectSQL_sub.append( " SELECT A.C_PORT_CODE, " );
	        sbSelectSQL_sub.append( " SUM(NVL(A.N_ORIG_MONEY * B.N_FUND_WAY, 0)) N_ORIG_MONEY, " );
	        sbSelectSQL_sub.append( " SUM(NVL(A.N_PORT_MONEY * B.N_FUND_WAY, 0)) N_PORT_MONEY, " );
	        sbSelectSQL_sub.append( " SUM(NVL(A.N_AMOUNT * B.N_FUND_WAY, 0)) N_AMOUNT " );
	        sbSelectSQL_sub.append( " FROM T_D_AI_STOCK A, T_S_DAI_ITEM B " );
	        // Unlike the summary query there is no C_KM_CODE IS NOT NULL test, so rows without a
	        // subject code also enter the sums.
	        sbSelectSQL_sub.append( " WHERE SUBSTR(A.C_YEAR_MONTH, -2, 2) <> '00' " );
	        sbSelectSQL_sub.append( " AND A.C_DAI_CODE = B.C_DAI_CODE " );
	        sbSelectSQL_sub.append( " AND C_PORT_CODE IN (SELECT C_PORT_CODE " );
	        sbSelectSQL_sub.append( " FROM T_P_AB_PORT " );
	        sbSelectSQL_sub.append( " WHERE C_PORT_CODE_P = ? " );
	        sbSelectSQL_sub.append( " AND N_CHECK_STATE = 1) " );
	        sbSelectSQL_sub.append( " AND D_STOCK = ? " );
	        sbSelectSQL_sub.append( " AND C_PORT_CODE NOT IN( SELECT C_PORT_CODE " );
	        sbSelectSQL_sub.append( " FROM T_P_AB_PORT " );
	        sbSelectSQL_sub.append( " WHERE C_DV_PROD_STATE = 'PS6' AND D_CLOSE <= ?) " );
	        return sbSelectSQL_sub.toString();
	    }

	/**
	 * 新科目编码 查询发生额核对 综合数据查询sql
	 * @param kmCLevel 展示级别
	 * @return
	 */
	public String getQueryFSECheckSql( int kmCLevel, int intgr ) {
		
        // Same shape and same twelve-placeholder order as getQueryYEBDataSql, but the Java
        // parameters come the other way round, kmCLevel first, so callers must pass them in this
        // order. The date slots bind D_CHK_ACC instead of D_STOCK, and rows come from
        // T_D_AI_ACT_VAL with no C_YEAR_MONTH filter.
        String sSelectSQL;
        StringBuffer sbSelectSQL = new StringBuffer();
        sbSelectSQL.append( " SELECT N_KM_LEVEL, " );
        sbSelectSQL.append( " C_KM_CODE, " );
        sbSelectSQL.append( " C_KM_CODE_P, " );
        sbSelectSQL.append( " C_KM_NAME, " );
        sbSelectSQL.append( " C_KEY_CODE, " );
        sbSelectSQL.append( " C_KEY_NAME, " );
        sbSelectSQL.append( " SUM(N_YE_ZZ) AS N_YE_ZZ, " );
        sbSelectSQL.append( " SUM(N_YE_FZZJ) AS N_YE_FZZJ, " );
        sbSelectSQL.append( " SUM(N_YE_CY) AS N_YE_CY, " );
        sbSelectSQL.append( " SUM(N_ZZSL) AS N_ZZSL, " );
        sbSelectSQL.append( " SUM(N_FZSL_TOTAL) AS N_FZSL_TOTAL, " );
        sbSelectSQL.append( " SUM(N_SLCY) AS N_SLCY " );
        sbSelectSQL.append( " FROM (" );
        sbSelectSQL.append( " SELECT N_KM_LEVEL, " );
        sbSelectSQL.append( " C_KM_CODE, " );
        sbSelectSQL.append( " C_KM_CODE_P, " );
        sbSelectSQL.append( " C_KM_NAME, " );
        sbSelectSQL.append( " C_KEY_CODE, " );
        sbSelectSQL.append( " C_KEY_NAME, " );
        sbSelectSQL.append( " SUM(N_YE_ZZ) AS N_YE_ZZ, " );
        sbSelectSQL.append( " SUM(N_YE_FZZJ) AS N_YE_FZZJ, " );
        sbSelectSQL.append( " SUM(N_YE_CY) AS N_YE_CY, " );
        sbSelectSQL.append( " SUM(N_ZZSL) AS N_ZZSL, " );
        sbSelectSQL.append( " SUM(N_FZSL_TOTAL) AS N_FZSL_TOTAL, " );
        sbSelectSQL.append( " SUM(N_SLCY) AS N_SLCY " );
        sbSelectSQL.append( " FROM (SELECT GETKM_LEVEL(BB.C_KM_CODE) AS N_KM_LEVEL, " );
        sbSelectSQL.append( " BB.C_KM_CODE, " );
        sbSelectSQL.append( " BB.C_KM_CODE_P, " );
        sbSelectSQL.append( " CASE " );
        sbSelectSQL.append( " WHEN ? = 1 THEN " );
        sbSelectSQL.append( " BB.C_KM_NAME " );
        sbSelectSQL.append( " ELSE " );
        sbSelectSQL.append( " C.C_KM_NAME " );
        sbSelectSQL.append( " END C_KM_NAME, " );
        sbSelectSQL.append( " '' AS C_KEY_CODE, " );
        sbSelectSQL.append( " '' AS C_KEY_NAME, " );
        sbSelectSQL.append( " BB.N_YE_ZZ, " );//N_YE_ZZ 
        sbSelectSQL.append( " BB.N_YE_FZZJ, " );//N_YE_FZZJ 
        sbSelectSQL.append( " BB.N_YE_CY, " );//N_YE_CY 
        sbSelectSQL.append( " BB.N_ZZSL, " );//N_ZZSL   
        sbSelectSQL.append( " BB.N_FZSL_TOTAL, " );//N_FZSL_TOTAL 
        sbSelectSQL.append( " BB.N_SLCY " );//N_SLCY
        sbSelectSQL.append( " FROM ((SELECT GETLEVEL_KM(A.C_KM_CODE, " );
        sbSelectSQL.append( " CASE " );
        sbSelectSQL.append( " WHEN (LENGTH(A.C_KM_CODE) - " );
        sbSelectSQL.append( " LENGTH(REPLACE(A.C_KM_CODE, '.', ''))) + " );
        sbSelectSQL.append( " (2 - ?) > " );
        // With kmCLevel 2 and intgr 2 the threshold is 2 - 1 - 2 * 1 = -1, the code value is 2 - 2
        // + 1 = 1, and the parent value below falls into the equal-level case, also 1.
        sbSelectSQL.append( kmCLevel - 1 - 2 * (intgr - 1) );
        sbSelectSQL.append( " THEN " );
        sbSelectSQL.append( kmCLevel - intgr + 1 );
        sbSelectSQL.append( " ELSE " );
        sbSelectSQL.append( " 0 " );
        sbSelectSQL.append( " END) AS C_KM_CODE, " );
        sbSelectSQL.append( " GETLEVEL_KM(A.C_KM_CODE, " );
        sbSelectSQL.append( " CASE " );
        sbSelectSQL.append( " WHEN (LENGTH(A.C_KM_CODE) - " );
        sbSelectSQL.append( " LENGTH(REPLACE(A.C_KM_CODE, '.', ''))) + " );
        sbSelectSQL.append( " (2 - ?) > " );
        sbSelectSQL.append( kmCLevel - 1 - 2 * (intgr - 1) );
        sbSelectSQL.append( " THEN " );
        if(kmCLevel==intgr){
        	sbSelectSQL.append( 1 );//展示级别与展开级别 相同时 为1 
        }else{
        	sbSelectSQL.append(kmCLevel-intgr);
        }
        sbSelectSQL.append( " ELSE " );
        sbSelectSQL.append( " 0 " );
        sbSelectSQL.append( " END) AS C_KM_CODE_P, " );
        sbSelectSQL.append( " A.C_KM_NAME, " );
        // Each amount is multiplied by the row's N_WAY as well as the item's N_FUND_WAY; when any
        // of the three is null NVL yields 0.
        sbSelectSQL.append( " NVL(A.N_PORT_MONEY * A.N_WAY * B.N_FUND_WAY, 0) N_YE_ZZ, " );//N_YE_ZZ 
        sbSelectSQL.append( " 0 N_YE_FZZJ, " );//N_YE_FZZJ 
        sbSelectSQL.append( " NVL(A.N_PORT_MONEY * A.N_WAY * B.N_FUND_WAY, 0) N_YE_CY, " );//N_YE_CY 
        sbSelectSQL.append( " NVL(A.N_AMOUNT * A.N_WAY * B.N_FUND_WAY, 0) N_ZZSL, " );//N_ZZSL
        sbSelectSQL.append( " 0 N_FZSL_TOTAL, " );//N_FZSL_TOTAL 
        sbSelectSQL.append( " NVL(A.N_AMOUNT * A.N_WAY * B.N_FUND_WAY, 0) N_SLCY " );//N_SLCY
        sbSelectSQL.append( " FROM T_D_AI_ACT_VAL A, T_S_DAI_ITEM B " );
        sbSelectSQL.append( " WHERE A.C_DAI_CODE = B.C_DAI_CODE " );
        sbSelectSQL.append( " AND A.C_KM_CODE IS NOT NULL " );
        sbSelectSQL.append( " AND A.C_PORT_CODE = ? " );
        sbSelectSQL.append( " AND A.D_CHK_ACC = ? " );
        sbSelectSQL.append( " ) BB LEFT JOIN (SELECT * " );
        sbSelectSQL.append( " FROM T_F_SC_KM KM " );
        sbSelectSQL.append( " WHERE KM.C_PLAN_CODE IN " );
        sbSelectSQL.append( " (SELECT RELA.C_PLAN_CODE " );
        sbSelectSQL.append( " FROM V_E_EXEC_PLAN_RELA RELA " );
        sbSelectSQL.append( " WHERE RELA.C_PLAN_TYPE = 'AO_LEVEL' " );
        sbSelectSQL.append( " AND RELA.C_PORT_CODE = ?)) C ON " );
        sbSelectSQL.append( " BB.C_KM_CODE = C.C_KM_CODE)) " );
        sbSelectSQL.append( " WHERE C_KM_CODE IS NOT NULL " );
        sbSelectSQL.append( " AND C_KM_CODE_P NOT IN ('4104.01.01', '4104.01.02') " );
        sbSelectSQL.append( " GROUP BY N_KM_LEVEL, " );
        sbSelectSQL.append( " C_KM_CODE, " );
        sbSelectSQL.append( " C_KM_CODE_P, " );
        sbSelectSQL.append( " C_KM_NAME, " );
        sbSelectSQL.append( " C_KEY_CODE, " );
        sbSelectSQL.append( " C_KEY_NAME " );
        // Child branch: zero amounts, so it only adds subject keys that occur under the UNIT_LAYER
        // children of the bound parent.
        sbSelectSQL.append( " UNION ALL " );
        sbSelectSQL.append( " SELECT N_KM_LEVEL, " );
        sbSelectSQL.append( " C_KM_CODE, " );
        sbSelectSQL.append( " C_KM_CODE_P, " );
        sbSelectSQL.append( " C_KM_NAME, " );
        sbSelectSQL.append( " C_KEY_CODE, " );
        sbSelectSQL.append( " C_KEY_NAME, " );
        sbSelectSQL.append( " SUM(N_YE_ZZ) AS N_YE_ZZ, " );
        sbSelectSQL.append( " SUM(N_YE_FZZJ) AS N_YE_FZZJ, " );
        sbSelectSQL.append( " SUM(N_YE_CY) AS N_YE_CY, " );
        sbSelectSQL.append( " SUM(N_ZZSL) AS N_ZZSL, " );
        sbSelectSQL.append( " SUM(N_FZSL_TOTAL) AS N_FZSL_TOTAL, " );
        sbSelectSQL.append( " SUM(N_SLCY) AS N_SLCY " );
        sbSelectSQL.append( " FROM (SELECT GETKM_LEVEL(BB.C_KM_CODE) AS N_KM_LEVEL, " );
        sbSelectSQL.append( " BB.C_KM_CODE, " );
        sbSelectSQL.append( " BB.C_KM_CODE_P, " );
        sbSelectSQL.append( " CASE " );
        sbSelectSQL.append( " WHEN ? = 1 THEN " );
        sbSelectSQL.append( " BB.C_KM_NAME " );
        sbSelectSQL.append( " ELSE " );
        sbSelectSQL.append( " C.C_KM_NAME " );
        sbSelectSQL.append( " END C_KM_NAME, " );
        sbSelectSQL.append( " '' AS C_KEY_CODE, " );
        sbSelectSQL.append( " '' AS C_KEY_NAME, " );
        sbSelectSQL.append( " BB.N_YE_ZZ, " );//N_YE_ZZ 
        sbSelectSQL.append( " BB.N_YE_FZZJ, " );//N_YE_FZZJ 
        sbSelectSQL.append( " BB.N_YE_CY, " );//N_YE_CY 
        sbSelectSQL.append( " BB.N_ZZSL, " );//N_ZZSL   
        sbSelectSQL.append( " BB.N_FZSL_TOTAL, " );//N_FZSL_TOTAL 
        sbSelectSQL.append( " BB.N_SLCY " );//N_SLCY
        sbSelectSQL.append( " FROM ((SELECT GETLEVEL_KM(A.C_KM_CODE, " );
        sbSelectSQL.append( " CASE " );
        sbSelectSQL.append( " WHEN (LENGTH(A.C_KM_CODE) - " );
        // The level test is appended as one string here, but the resulting SQL text and
        // placeholder positions match the first branch.
        sbSelectSQL.append( " LENGTH(REPLACE(A.C_KM_CODE, '.', ''))) + (2 - ?) > " );
        sbSelectSQL.append( kmCLevel - 1 - 2 * (intgr - 1) );
        sbSelectSQL.append( " THEN " );
        sbSelectSQL.append( kmCLevel - intgr + 1 );
        sbSelectSQL.append( " ELSE " );
        sbSelectSQL.append( " 0 " );
        sbSelectSQL.append( " END) AS C_KM_CODE, " );
        sbSelectSQL.append( " GETLEVEL_KM(A.C_KM_CODE, " );
        sbSelectSQL.append( " CASE " );
        sbSelectSQL.append( " WHEN (LENGTH(A.C_KM_CODE) - " );
        sbSelectSQL.append( " LENGTH(REPLACE(A.C_KM_CODE, '.', ''))) + (2 - ?) > " );
        sbSelectSQL.append( kmCLevel - 1 - 2 * (intgr - 1) );
        sbSelectSQL.append( " THEN " );
        if(kmCLevel==intgr){
        	sbSelectSQL.append( 1 );//展示级别与展开级别 相同时 为1 
        }else{
        	sbSelectSQL.append(kmCLevel-intgr);
        }
        sbSelectSQL.append( " ELSE " );
        sbSelectSQL.append( " 0 " );
        sbSelectSQL.append( " END) AS C_KM_CODE_P, " );
        sbSelectSQL.append( " A.C_KM_NAME, " );
        sbSelectSQL.append( " 0 N_YE_ZZ, " );//N_YE_ZZ 
        sbSelectSQL.append( " 0 N_YE_FZZJ, " );//N_YE_FZZJ 
        sbSelectSQL.append( " 0 N_YE_CY, " );//N_YE_CY 
        sbSelectSQL.append( " 0 N_ZZSL, " );//N_ZZSL
        sbSelectSQL.append( " 0 N_FZSL_TOTAL, " );//N_FZSL_TOTAL 
        sbSelectSQL.append( " 0 N_SLCY " );//N_SLCY
        sbSelectSQL.append( " FROM T_D_AI_ACT_VAL A, T_S_DAI_ITEM B " );
        sbSelectSQL.append( " WHERE A.C_DAI_CODE = B.C_DAI_CODE " );
        sbSelectSQL.append( " AND A.C_KM_CODE IS NOT NULL " );
        // Both the row filter and the plan lookup use the UNIT_LAYER child set of the bound parent
        // code.
        sbSelectSQL.append( " AND A.C_PORT_CODE in (select c_port_code from t_p_ab_port where c_port_code_p = ? and c_dv_port_code ='UNIT_LAYER') " );
        sbSelectSQL.append( " AND A.D_CHK_ACC = ? " );
        sbSelectSQL.append( " ) BB LEFT JOIN (SELECT * " );
        sbSelectSQL.append( " FROM T_F_SC_KM KM " );
        sbSelectSQL.append( " WHERE KM.C_PLAN_CODE IN " );
        sbSelectSQL.append( " (SELECT RELA.C_PLAN_CODE " );
        sbSelectSQL.append( " FROM V_E_EXEC_PLAN_RELA RELA " );
        sbSelectSQL.append( " WHERE RELA.C_PLAN_TYPE = 'AO_LEVEL' " );
        sbSelectSQL.append( " AND RELA.C_PORT_CODE in (select c_port_code from t_p_ab_port where c_port_code_p = ? and c_dv_port_code ='UNIT_LAYER'))) C ON " );
        sbSelectSQL.append( " BB.C_KM_CODE = C.C_KM_CODE)) " );
        sbSelectSQL.append( " WHERE C_KM_CODE IS NOT NULL " );
        sbSelectSQL.append( " AND C_KM_CODE_P NOT IN ('4104.01.01', '4104.01.02') " );
        sbSelectSQL.append( " GROUP BY N_KM_LEVEL, " );
        sbSelectSQL.append( " C_KM_CODE, " );
        sbSelectSQL.append( " C_KM_CODE_P, " );
        sbSelectSQL.append( " C_KM_NAME, " );
        sbSelectSQL.append( " C_KEY_CODE, " );
        sbSelectSQL.append( " C_KEY_NAME " );
        sbSelectSQL.append( " )" );
        sbSelectSQL.append( " GROUP BY N_KM_LEVEL, " );
        sbSelectSQL.append( " C_KM_CODE, " );
        sbSelectSQL.append( " C_KM_CODE_P, " );
        sbSelectSQL.append( " C_KM_NAME, " );
        sbSelectSQL.append( " C_KEY_CODE, " );
        sbSelectSQL.append( " C_KEY_NAME " );
        // Rows are ordered by the rewritten subject code.
        sbSelectSQL.append( " ORDER BY C_KM_CODE " );

        sSelectSQL = sbSelectSQL.toString();

        return sSelectSQL;
   }


	 /**
	  * 新科目编码 查询 发生额核对 查看明细查询sql
	  * @return
	  */
	 public String getQueryFSEDetailCheckSql(  ) {
		        // Two placeholders: parent portfolio and D_CHK_ACC date. Children are every
		        // portfolio whose parent code matches, with no check-state, UNIT_LAYER or
		        // closed-product test, so the set can be wider than in the balance drill-down.
		        // Amounts carry both the N_WAY and N_FUND_WAY factors, as in the movement summary.
		        StringBuffer sb = new StringBuffer();
		        sb.append( " SELECT A.C_PORT_CODE, " );
		        sb.append( " SUM(NVL(A.N_ORIG_MONEY * A.N_WAY * B.N_FUND_WAY, 0)) N_ORIG_MONEY, " );
		        sb.append( " SUM(NVL(A.N_PORT_MONEY * A.N_WAY * B.N_FUND_WAY, 0)) N_PORT_MONEY, " );
		        sb.append( " SUM(NVL(A.N_AMOUNT * A.N_WAY * B.N_FUND_WAY, 0)) N_AMOUNT " );
		        sb.append( " FROM T_D_AI_ACT_VAL A, T_S_DAI_ITEM B " );
		        sb.append( " WHERE A.C_DAI_CODE = B.C_DAI_CODE " );
		        sb.append( " AND C_PORT_CODE IN " );
		        sb.append( " (SELECT C_PORT_CODE " );
		        sb.append( " FROM T_P_AB_PORT " );
		        sb.append( " WHERE C_PORT_CODE_P = ?) " );
		        sb.append( " AND D_CHK_ACC = ? " );
		        return sb.toString();
		    }

	 /** 
	  * 新科目编码 查询估值表 一级科目数据sql
	  * @return
	  */
	public String getQueryGZBFirstLevelSql( ) {
		// Twenty-two placeholders in text order: four level offsets, portfolio, date and plan
		// portfolio for the subject block; portfolio and date for the indicator block; portfolio
		// and date for the DWJZ/SSZB block; then the same sequence for the child blocks, where the
		// portfolio filters take the parent code of UNIT_LAYER children but the plan lookup still
		// compares RELA.C_PORT_CODE directly.
		StringBuffer sb = new StringBuffer();
		// The outer query sums six row sources: subject rows, indicator totals and DWJZ/SSZB
		// totals for the portfolio itself, then the same three with zero amounts for its children.
		// Only four amount columns are returned; N_FZSL_TOTAL and N_SLCY are absent here, unlike
		// the balance and movement queries.
		sb.append("select  N_KM_LEVEL,C_KM_CODE,C_KM_CODE_P,C_KM_NAME,C_KEY_CODE,C_KEY_NAME,sum(N_YE_ZZ) as N_YE_ZZ,sum(N_YE_FZZJ) as N_YE_FZZJ,sum(N_YE_CY) as N_YE_CY, SUM(N_ZZSL) AS N_ZZSL from(");
		sb.append( " SELECT N_KM_LEVEL,C_KM_CODE,C_KM_CODE_P,C_KM_NAME,C_KEY_CODE,C_KEY_NAME,N_YE_ZZ,N_YE_FZZJ,N_YE_CY,N_ZZSL " );
		sb.append( " FROM (SELECT GETKM_LEVEL(BB.C_KM_CODE) AS N_KM_LEVEL, " );
		sb.append( " BB.C_KM_CODE, " );
		sb.append( " BB.C_KM_CODE_P, " );
		sb.append( " BB.C_KM_NAME, " );
		sb.append( " '' AS C_KEY_CODE, " );
		sb.append( " '' AS C_KEY_NAME, " );
		sb.append( " SUM(BB.N_YE_ZZ) AS N_YE_ZZ, " );//N_YE_ZZ 
		sb.append( " SUM(BB.N_YE_FZZJ) AS N_YE_FZZJ, " );//N_YE_FZZJ 
		sb.append( " SUM(BB.N_YE_CY) AS N_YE_CY, " );//N_YE_CY 
		sb.append( " SUM(BB.N_ZZSL) AS N_ZZSL " );//N_ZZSL
		sb.append( " FROM ((SELECT GETLEVEL_KM(A.C_KM_CODE, " );
		sb.append( " CASE " );
		sb.append( " WHEN (length(A.C_KM_CODE) - " );
		sb.append( " length(replace(A.C_KM_CODE, '.', ''))) + " );
		// A code is passed on only when it has exactly three dots and dots plus (2 - ?) is
		// positive; for '1102.01.01.01' with 2 bound that gives 3 + 0 = 3, while any code with two
		// or four dots gets 0 whatever is bound.
		sb.append( " (2 - ?) > 0 AND (LENGTH(A.C_KM_CODE) - LENGTH(REPLACE(A.C_KM_CODE, '.', '')))  = 3  THEN " );
		sb.append( " (length(A.C_KM_CODE) - " );
		sb.append( " length(replace(A.C_KM_CODE, '.', ''))) + (2 - ?) " );
		sb.append( " ELSE " );
		sb.append( " 0 " );
		sb.append( " END) as C_KM_CODE, " );
		sb.append( " GETLEVEL_KM(A.C_KM_CODE, " );
		sb.append( " CASE " );
		sb.append( " WHEN (length(A.C_KM_CODE) - " );
		sb.append( " length(replace(A.C_KM_CODE, '.', ''))) + " );
		// The parent code uses (1 - ?) instead, one lower: the same code with 2 bound gives 3 + (1
		// - 2) = 2, which still passes the positive test.
		sb.append( " (1 - ?) > 0 AND (LENGTH(A.C_KM_CODE) - LENGTH(REPLACE(A.C_KM_CODE, '.', '')))  = 3  THEN " );
		sb.append( " (length(A.C_KM_CODE) - " );
		sb.append( " length(replace(A.C_KM_CODE, '.', ''))) + (1 - ?) " );
		sb.append( " ELSE " );
		sb.append( " 0 " );
		sb.append( " END) as C_KM_CODE_P, " );
		sb.append( " A.C_KM_NAME, " );
		sb.append( " A.C_KEY_CODE, " );
		sb.append( " A.C_KEY_NAME, " );
		sb.append( " A.N_PORT_MV AS n_YE_ZZ, " );//N_YE_ZZ 
		sb.append( " 0 AS N_YE_FZZJ, " );//N_YE_FZZJ 
		sb.append( " A.N_PORT_MV AS N_YE_CY, " );//N_YE_CY 
		sb.append( " A.N_AMOUNT AS N_ZZSL " );//N_ZZSL
		sb.append( " FROM T_R_FR_ASTSTAT A " );
		// Only subject codes starting with 1, 2 or 3 are read, and CHECK, TOTAL and TOTAL_ALL rows
		// are left out for the following blocks; a row with a null C_NAV_TYPE also fails both
		// tests.
		sb.append( " WHERE (A.C_KM_CODE LIKE '1%' OR A.C_KM_CODE LIKE '2%' OR " );
		sb.append( " A.C_KM_CODE LIKE '3%') " );
		sb.append( " AND A.C_NAV_TYPE <> 'CHECK' " );
		sb.append( " AND C_PORT_CODE = ? " );
		sb.append( " AND C_NAV_TYPE not in ('TOTAL', 'TOTAL_ALL') " );
		sb.append( " AND D_ASTSTAT = ? " );
		sb.append( " ) BB LEFT JOIN (SELECT * " );
		sb.append( " FROM T_F_SC_KM KM " );
		sb.append( " WHERE KM.C_PLAN_CODE IN " );
		sb.append( " (SELECT RELA.C_PLAN_CODE " );
		sb.append( " FROM V_E_EXEC_PLAN_RELA RELA " );
		sb.append( " WHERE RELA.C_PLAN_TYPE = 'AO_LEVEL' " );
		sb.append( " AND RELA.C_PORT_CODE = ?)) C ON " );
		sb.append( " BB.C_KM_CODE = C.C_KM_CODE) " );
		sb.append(" WHERE bb.C_KM_CODE  IS  NOT NULL ");
		// Grouping by rewritten code, parent and name collapses all rows that map to the same code
		// into one row, with the key columns set to ''.
		sb.append( " GROUP BY BB.C_KM_CODE, BB.C_KM_CODE_P, BB.C_KM_NAME " );
		sb.append( " UNION ALL " );
		// Indicator subtotal: the derived rows below are regrouped so repeated rows with the same
		// key collapse into one, with N_YE_FZZJ and N_ZZSL fixed at 0.
		sb.append( " SELECT N_KM_LEVEL,C_KM_CODE,C_KM_CODE_P,C_KM_NAME,C_KEY_CODE," );
		sb.append( " C_KEY_NAME,SUM(n_YE_ZZ) AS n_YE_ZZ,0 AS N_YE_FZZJ,SUM(N_YE_CY) AS N_YE_CY,0 AS N_ZZSL FROM (" );
		// Indicator rows sit at level 1 with the raw C_KM_CODE; TOTAL rows contribute N_PORT_MV,
		// TOTAL_ALL rows N_VA_RATE, and NVL turns a missing value or any other type into 0.
		sb.append(" SELECT 1 AS N_KM_LEVEL, ");
		sb.append(" A.C_KM_CODE AS C_KM_CODE, ");
		sb.append(" '' AS C_KM_CODE_P, ");
		sb.append(" '' AS C_KM_NAME, ");
		sb.append(" A.C_KEY_CODE, ");
		sb.append(" A.C_KEY_NAME, ");
		sb.append(" NVL(CASE ");
		sb.append(" WHEN A.C_NAV_TYPE = 'TOTAL' THEN ");
		sb.append(" A.N_PORT_MV ");
		sb.append(" WHEN A.C_NAV_TYPE = 'TOTAL_ALL' THEN ");
		sb.append(" A.N_VA_RATE ");
		sb.append(" END, ");
		sb.append(" 0) n_YE_ZZ, ");
		sb.append(" 0 N_YE_FZZJ, ");
		sb.append(" NVL(CASE ");
		sb.append(" WHEN A.C_NAV_TYPE = 'TOTAL' THEN ");
		sb.append(" A.N_PORT_MV ");
		sb.append(" WHEN A.C_NAV_TYPE = 'TOTAL_ALL' THEN ");
		sb.append(" A.N_VA_RATE ");
		sb.append(" END, ");
		sb.append(" 0) N_YE_CY, ");
		sb.append(" 0 AS N_ZZSL ");
		sb.append(" FROM T_R_FR_ASTSTAT A ");
		sb.append(" where C_PORT_CODE = ? ");
		sb.append(" AND D_ASTSTAT = ? ");
		sb.append(" AND (C_NAV_TYPE = 'TOTAL' OR C_NAV_TYPE = 'TOTAL_ALL') ");
		// Key codes containing DW or ending in ZZL, ZB or JZB are excluded; DWJZ contains DW and
		// SSZB ends in ZB, so both are dropped here and added back by the block after the next
		// UNION ALL.
		sb.append(" AND A.C_KEY_CODE NOT LIKE '%DW%' ");
		sb.append(" AND A.C_KEY_CODE NOT LIKE '%ZZL' ");
		sb.append(" AND A.C_KEY_CODE NOT LIKE '%ZB' ");
		sb.append(" AND A.C_KEY_CODE NOT LIKE '%JZB' ");

		sb.append(" ) GROUP BY N_KM_LEVEL,C_KM_CODE,C_KM_CODE_P,C_KM_NAME,C_KEY_CODE,C_KEY_NAME ");
		sb.append(" UNION ALL ");
		//添加科目为空的 单位净值/实收资本
		sb.append("    SELECT 1 AS N_KM_LEVEL, ");
		sb.append("        A.C_KM_CODE AS C_KM_CODE, ");
		sb.append("        '' AS C_KM_CODE_P, ");
		sb.append("        '' AS C_KM_NAME, ");
		sb.append("        A.C_KEY_CODE, ");
		sb.append("        A.C_KEY_NAME, ");
		sb.append("        NVL(CASE ");
		sb.append("              WHEN A.C_NAV_TYPE = 'TOTAL' THEN ");
		sb.append("               A.N_PORT_MV ");
		sb.append("              WHEN A.C_NAV_TYPE = 'TOTAL_ALL' THEN ");
		sb.append("               A.N_VA_RATE ");
		sb.append("            END, ");
		sb.append("            0) n_YE_ZZ, ");
		sb.append("        0 N_YE_FZZJ, ");
		sb.append("        NVL(CASE ");
		sb.append("              WHEN A.C_NAV_TYPE = 'TOTAL' THEN ");
		sb.append("               A.N_PORT_MV ");
		sb.append("              WHEN A.C_NAV_TYPE = 'TOTAL_ALL' THEN ");
		sb.append("               A.N_VA_RATE ");
		sb.append("            END, ");
		sb.append("            0) N_YE_CY, ");
		sb.append(" 0 AS N_ZZSL ");
		sb.append("   FROM T_R_FR_ASTSTAT A ");
		sb.append("  where C_PORT_CODE = ? ");
		sb.append("    AND D_ASTSTAT =? ");
		sb.append("    AND (C_NAV_TYPE = 'TOTAL' OR C_NAV_TYPE = 'TOTAL_ALL') ");
		sb.append("    AND A.C_KEY_CODE IN ('DWJZ','SSZB') ");
		sb.append(" )  ");
		sb.append(" union all");
		// Child half: the same three sources repeated for the UNIT_LAYER children of the bound
		// parent, with every amount a literal 0 so they only add keys the portfolio lacks.
		sb.append( " SELECT N_KM_LEVEL,C_KM_CODE,C_KM_CODE_P,C_KM_NAME,C_KEY_CODE,C_KEY_NAME,N_YE_ZZ,N_YE_FZZJ,N_YE_CY, N_ZZSL " );
		sb.append( " FROM (SELECT GETKM_LEVEL(BB.C_KM_CODE) AS N_KM_LEVEL, " );
		sb.append( " BB.C_KM_CODE, " );
		sb.append( " BB.C_KM_CODE_P, " );
		sb.append( " BB.C_KM_NAME, " );
		sb.append( " '' AS C_KEY_CODE, " );
		sb.append( " '' AS C_KEY_NAME, " );
		sb.append( " SUM(BB.N_YE_ZZ) AS N_YE_ZZ, " );//N_YE_ZZ 
		sb.append( " SUM(BB.N_YE_FZZJ) AS N_YE_FZZJ, " );//N_YE_FZZJ 
		sb.append( " SUM(BB.N_YE_CY) AS N_YE_CY, " );//N_YE_CY 
		sb.append( " SUM(BB.N_ZZSL) AS N_ZZSL " );//N_ZZSL
		sb.append( " FROM ((SELECT GETLEVEL_KM(A.C_KM_CODE, " );
		sb.append( " CASE " );
		sb.append( " WHEN (length(A.C_KM_CODE) - " );
		sb.append( " length(replace(A.C_KM_CODE, '.', ''))) + " );
		sb.append( " (2 - ?) > 0 AND (LENGTH(A.C_KM_CODE) - LENGTH(REPLACE(A.C_KM_CODE, '.', '')))  = 3  THEN " );
		sb.append( " (length(A.C_KM_CODE) - " );
		sb.append( " length(replace(A.C_KM_CODE, '.', ''))) + (2 - ?) " );
		sb.append( " ELSE " );
		sb.append( " 0 " );
		sb.append( " END) as C_KM_CODE, " );
		sb.append( " GETLEVEL_KM(A.C_KM_CODE, " );
		sb.append( " CASE " );
		sb.append( " WHEN (length(A.C_KM_CODE) - " );
		sb.append( " length(replace(A.C_KM_CODE, '.', ''))) + " );
		sb.append( " (1 - ?) > 0 AND (LENGTH(A.C_KM_CODE) - LENGTH(REPLACE(A.C_KM_CODE, '.', '')))  = 3  THEN " );
		sb.append( " (length(A.C_KM_CODE) - " );
		sb.append( " length(replace(A.C_KM_CODE, '.', ''))) + (1 - ?) " );
		sb.append( " ELSE " );
		sb.append( " 0 " );
		sb.append( " END) as C_KM_CODE_P, " );
		sb.append( " A.C_KM_NAME, " );
		sb.append( " A.C_KEY_CODE, " );
		sb.append( " A.C_KEY_NAME, " );
		sb.append( " 0 AS n_YE_ZZ, " );//N_YE_ZZ 
		sb.append( " 0 AS N_YE_FZZJ, " );//N_YE_FZZJ 
		sb.append( " 0 AS N_YE_CY, " );//N_YE_CY 
		sb.append( " 0 AS N_ZZSL " );//N_ZZSL
		sb.append( " FROM T_R_FR_ASTSTAT A " );
		sb.append( " WHERE (A.C_KM_CODE LIKE '1%' OR A.C_KM_CODE LIKE '2%' OR " );
		sb.append( " A.C_KM_CODE LIKE '3%') " );
		sb.append( " AND A.C_NAV_TYPE <> 'CHECK' " );
		// The row filter switches to the child set, while the plan lookup closing this block still
		// takes a single portfolio code in its own placeholder.
		sb.append( " AND C_PORT_CODE in (select c_port_code from t_p_ab_port where c_port_code_p = ? and c_dv_port_code ='UNIT_LAYER') " );
		sb.append( " AND C_NAV_TYPE not in ('TOTAL', 'TOTAL_ALL') " );
		sb.append( " AND D_ASTSTAT = ? " );
		sb.append( " ) BB LEFT JOIN (SELECT * " );
		sb.append( " FROM T_F_SC_KM KM " );
		sb.append( " WHERE KM.C_PLAN_CODE IN " );
		sb.append( " (SELECT RELA.C_PLAN_CODE " );
		sb.append( " FROM V_E_EXEC_PLAN_RELA RELA " );
		sb.append( " WHERE RELA.C_PLAN_TYPE = 'AO_LEVEL' " );
		sb.append( " AND RELA.C_PORT_CODE = ?)) C ON " );
		sb.append( " BB.C_KM_CODE = C.C_KM_CODE) " );
		sb.append(" WHERE bb.C_KM_CODE  IS  NOT NULL ");
		sb.append( " GROUP BY BB.C_KM_CODE, BB.C_KM_CODE_P, BB.C_KM_NAME " );
		sb.append( " UNION ALL " );
		sb.append( " SELECT N_KM_LEVEL,C_KM_CODE,C_KM_CODE_P,C_KM_NAME,C_KEY_CODE," );
		// N_ZZSL is summed in this child subtotal, but every source row sets it to 0, so the
		// result stays 0.
		sb.append( " C_KEY_NAME,SUM(n_YE_ZZ) AS n_YE_ZZ,0 AS N_YE_FZZJ,SUM(N_YE_CY) AS N_YE_CY,SUM(N_ZZSL) AS N_ZZSL FROM (" );
		sb.append(" SELECT 1 AS N_KM_LEVEL, ");
		sb.append(" A.C_KM_CODE AS C_KM_CODE, ");
		sb.append(" '' AS C_KM_CODE_P, ");
		sb.append(" '' AS C_KM_NAME, ");
		sb.append(" A.C_KEY_CODE, ");
		sb.append(" A.C_KEY_NAME, ");
		sb.append(" 0 n_YE_ZZ, ");
		sb.append(" 0 N_YE_FZZJ, ");
		sb.append(" 0 N_YE_CY, ");
		sb.append(" 0 N_ZZSL ");
		sb.append(" FROM T_R_FR_ASTSTAT A ");
		// Same key exclusions as the portfolio's indicator block, applied to rows of the child
		// portfolios.
		sb.append(" where C_PORT_CODE in (select c_port_code from t_p_ab_port where c_port_code_p = ? and c_dv_port_code ='UNIT_LAYER') ");
		sb.append(" AND D_ASTSTAT = ? ");
		sb.append(" AND (C_NAV_TYPE = 'TOTAL' OR C_NAV_TYPE = 'TOTAL_ALL') ");
		sb.append(" AND A.C_KEY_CODE NOT LIKE '%DW%' ");
		sb.append(" AND A.C_KEY_CODE NOT LIKE '%ZZL' ");
		sb.append(" AND A.C_KEY_CODE NOT LIKE '%ZB' ");
		sb.append(" AND A.C_KEY_CODE NOT LIKE '%JZB' ");

		sb.append(" ) GROUP BY N_KM_LEVEL,C_KM_CODE,C_KM_CODE_P,C_KM_NAME,C_KEY_CODE,C_KEY_NAME ");
		sb.append(" UNION ALL ");
		//添加科目为空的 单位净值/实收资本
		sb.append("    SELECT 1 AS N_KM_LEVEL, ");
		sb.append("        A.C_KM_CODE AS C_KM_CODE, ");
		sb.append("        '' AS C_KM_CODE_P, ");
		sb.append("        '' AS C_KM_NAME, ");
		sb.append("        A.C_KEY_CODE, ");
		sb.append("        A.C_KEY_NAME, ");
		sb.append("        0 n_YE_ZZ, ");
		sb.append("        0 N_YE_FZZJ, ");
		sb.append("        0 N_YE_CY, ");
		sb.append("        0 N_ZZSL ");
		sb.append("   FROM T_R_FR_ASTSTAT A ");
		// DWJZ and SSZB rows of the children, again with zero amounts.
		sb.append("  where C_PORT_CODE in (select c_port_code from t_p_ab_port where c_port_code_p = ? and c_dv_port_code ='UNIT_LAYER') ");
		sb.append("    AND D_ASTSTAT =? ");
		sb.append("    AND (C_NAV_TYPE = 'TOTAL' OR C_NAV_TYPE = 'TOTAL_ALL') ");
		sb.append("    AND A.C_KEY_CODE IN ('DWJZ','SSZB') ");
		sb.append(" )  ");
		// The final GROUP BY merges each zero child row with the matching portfolio row; rows
		// differing in any of the six keys stay separate.
		sb.append( " ) group by N_KM_LEVEL,C_KM_CODE,C_KM_CODE_P,C_KM_NAME,C_KEY_CODE,C_KEY_NAME");
		sb.append(" ORDER BY C_KM_CODE ");
		return sb.toString();
	}

	/**
	 * Builds the valuation-statistics query for levels below the first. Both the CASE text and the
	 * placeholder count depend on whether kmCLevel equals intgr: 22 placeholders when they differ,
	 * 14 when equal. In either case the order is code offsets, parent-code offsets, portfolio,
	 * date and plan portfolio, then the same for the child half with a parent code in the
	 * portfolio slot.
	 */
	public String getQueryGZBOtherLeverSql(int intgr, int kmCLevel){
		 StringBuffer sb = new StringBuffer();
		 sb.append( " SELECT N_KM_LEVEL,C_KM_CODE, " );
		 sb.append( " C_KM_CODE_P, " );
		 sb.append( " C_KM_NAME, " );
		 sb.append( " C_KEY_CODE, " );
		 sb.append( " C_KEY_NAME, " );
		 sb.append( " SUM(N_YE_ZZ) AS N_YE_ZZ, " );//N_YE_ZZ 
		 sb.append( " SUM(N_YE_FZZJ) AS N_YE_FZZJ, " );//N_YE_FZZJ 
		 sb.append( " SUM(N_YE_CY) AS N_YE_CY, " );//N_YE_CY 
		 sb.append( " SUM(N_ZZSL) AS N_ZZSL " );//N_ZZSL
		 sb.append( " FROM (SELECT GETKM_LEVEL(BB.C_KM_CODE) AS N_KM_LEVEL, " );
		 sb.append( " BB.C_KM_CODE, " );
		 sb.append( " BB.C_KM_CODE_P, " );
		 sb.append( " DECODE(Trim(C.C_KM_NAME), '', BB.C_KM_NAME, C.C_KM_NAME) AS C_KM_NAME, " );
		 sb.append( " '' AS C_KEY_CODE, " );
		 sb.append( " '' AS C_KEY_NAME, " );
		 sb.append( " BB.N_YE_ZZ, " );//N_YE_ZZ 
		 sb.append( " BB.N_YE_FZZJ, " );//N_YE_FZZJ 
		 sb.append( " BB.N_YE_CY " );//N_YE_CY 
		 sb.append(" ,BB.N_ZZSL AS N_ZZSL ");
		 // BB takes every qualifying row of the portfolio and replaces its code and parent code
		 // with GETLEVEL_KM results chosen by the CASE blocks; no three-dot restriction applies,
		 // so codes of any depth enter the result.
		 sb.append( " FROM ((SELECT GETLEVEL_KM(A.C_KM_CODE, " );
		 sb.append( " CASE " );
		 // Differing levels: codes with more than two dots pass dots + (2 - ?), codes with exactly
		 // two dots pass dots + (3 - ?), anything else passes kmCLevel - intgr + 1. With 2 bound,
		 // intgr 3 and kmCLevel 5, a three-dot code gives 3, a two-dot code 2 + 1 = 3, and a
		 // one-dot code falls to 5 - 3 + 1 = 3.
		 if(kmCLevel!=intgr){
			 sb.append( " WHEN (LENGTH(A.C_KM_CODE) - " );
			 sb.append( " LENGTH(REPLACE(A.C_KM_CODE, '.', ''))) + " );
			 sb.append( " (2 - ?) > 0 " );
			 sb.append( " AND (LENGTH(A.C_KM_CODE) - LENGTH(REPLACE(A.C_KM_CODE, '.', ''))) > 2 THEN " );
			 sb.append( " (LENGTH(A.C_KM_CODE) - " );
			 sb.append( " LENGTH(REPLACE(A.C_KM_CODE, '.', ''))) + (2 - ?) " );
			 sb.append( " WHEN (LENGTH(A.C_KM_CODE) - " );
			 sb.append( " LENGTH(REPLACE(A.C_KM_CODE, '.', ''))) + " );
			 sb.append( " (2 - ?) > 0 " );
			 sb.append( " AND (LENGTH(A.C_KM_CODE) - LENGTH(REPLACE(A.C_KM_CODE, '.', ''))) = 2 THEN " );
			 sb.append( " (LENGTH(A.C_KM_CODE) - " );
			 sb.append( " LENGTH(REPLACE(A.C_KM_CODE, '.', ''))) + (3 - ?) " );
			 sb.append( " ELSE " );
			 sb.append( (kmCLevel-intgr)+1 );
		 }else{
			 sb.append( " WHEN (LENGTH(A.C_KM_CODE) - " );
			 sb.append( " LENGTH(REPLACE(A.C_KM_CODE, '.', ''))) + " );
			 sb.append( " (2 - ?) > 0 THEN " );
			 sb.append( " (LENGTH(A.C_KM_CODE) - " );
			 sb.append( " LENGTH(REPLACE(A.C_KM_CODE, '.', ''))) + (2 - ?) " );
			 sb.append( " ELSE " );
			 sb.append( " 1 " );
		 }
		 sb.append( " END) AS C_KM_CODE, " );
		 sb.append( " GETLEVEL_KM(A.C_KM_CODE, " );
		 sb.append( " CASE " );
		 // The parent code mirrors this one step up: (1 - ?) for more than two dots, (2 - ?) for
		 // exactly two, kmCLevel - intgr otherwise. Same example: 3 + (1 - 2) = 2, 2 + (2 - 2) =
		 // 2, and a one-dot code gives 1 + (1 - 2) = 0, not positive, so 5 - 3 = 2.
		 if(kmCLevel!=intgr){
			 sb.append( " WHEN (LENGTH(A.C_KM_CODE) - " );
			 sb.append( " LENGTH(REPLACE(A.C_KM_CODE, '.', ''))) + " );
			 sb.append( " (1 - ?) > 0 " );
			 sb.append( "  AND (LENGTH(A.C_KM_CODE) - LENGTH(REPLACE(A.C_KM_CODE, '.', ''))) > 2 THEN " );
			 sb.append( " (LENGTH(A.C_KM_CODE) - " );
			 sb.append( " LENGTH(REPLACE(A.C_KM_CODE, '.', ''))) + (1 - ?) " );
			 sb.append( " WHEN (LENGTH(A.C_KM_CODE) - " );
			 sb.append( " LENGTH(REPLACE(A.C_KM_CODE, '.', ''))) + " );
			 sb.append( " (1 - ?) > 0 " );
			 sb.append( "  AND (LENGTH(A.C_KM_CODE) - LENGTH(REPLACE(A.C_KM_CODE, '.', ''))) = 2 THEN " );
			 sb.append( " (LENGTH(A.C_KM_CODE) - " );
			 sb.append( " LENGTH(REPLACE(A.C_KM_CODE, '.', ''))) + (2 - ?) " );
			 sb.append( " ELSE " );
			 sb.append( kmCLevel-intgr );
		 }else{
			 sb.append( " WHEN (LENGTH(A.C_KM_CODE) - " );
			 sb.append( " LENGTH(REPLACE(A.C_KM_CODE, '.', ''))) + " );
			 sb.append( " (1 - ?) > 0 THEN " );
			 sb.append( " (LENGTH(A.C_KM_CODE) - " );
			 sb.append( " LENGTH(REPLACE(A.C_KM_CODE, '.', ''))) + (1 - ?) " );
			 sb.append( " ELSE " );
			 sb.append( " 1 " );
		 }
		 sb.append( " END) AS C_KM_CODE_P, " );
		 sb.append( " A.C_KM_NAME, " );
		 sb.append( " A.C_KEY_CODE, " );
		 sb.append( " A.C_KEY_NAME, " );
		 sb.append( " A.N_PORT_MV AS N_YE_ZZ, " );//N_YE_ZZ 
		 sb.append( " 0 AS N_YE_FZZJ, " );//N_YE_FZZJ 
		 sb.append( " A.N_PORT_MV AS N_YE_CY " );//N_YE_CY 
		 sb.append(" ,A.N_AMOUNT AS N_ZZSL ");
		 sb.append( " FROM T_R_FR_ASTSTAT A " );
		 sb.append( " WHERE (A.C_KM_CODE LIKE '1%' OR A.C_KM_CODE LIKE '2%' OR " );
		 sb.append( " A.C_KM_CODE LIKE '3%') " );
		 sb.append( " AND C_PORT_CODE = ? " );
		 sb.append( " AND C_NAV_TYPE <> 'CHECK' " );
		 sb.append( " AND C_NAV_TYPE NOT IN ('TOTAL', 'TOTAL_ALL') " );
		 sb.append( " AND D_ASTSTAT = ? " );
		 sb.append( " ) BB LEFT JOIN (SELECT * " );
		 sb.append( " FROM T_F_SC_KM KM " );
		 sb.append( " WHERE KM.C_PLAN_CODE IN " );
		 sb.append( " (SELECT RELA.C_PLAN_CODE " );
		 sb.append( " FROM V_E_EXEC_PLAN_RELA RELA " );
		 sb.append( " WHERE RELA.C_PLAN_TYPE = 'AO_LEVEL' " );
		 sb.append( " AND RELA.C_PORT_CODE = ?)) C ON " );
		 sb.append( " BB.C_KM_CODE = C.C_KM_CODE)" );
		 // This UNION ALL sits inside the derived table opened after the outer SELECT, so both
		 // halves pass the same C_KM_CODE IS NOT NULL test and are summed by the one GROUP BY at
		 // the end.
		 sb.append(" UNION ALL  ");
		 
		 // Child half: the same code rewriting over the UNIT_LAYER children of the bound parent,
		 // with all amounts 0, so it only adds subject keys.
		 sb.append( " SELECT GETKM_LEVEL(BB.C_KM_CODE) AS N_KM_LEVEL, " );
		 sb.append( " BB.C_KM_CODE, " );
		 sb.append( " BB.C_KM_CODE_P, " );
		 sb.append( " DECODE(Trim(C.C_KM_NAME), '', BB.C_KM_NAME, C.C_KM_NAME) AS C_KM_NAME, " );
		 sb.append( " '' AS C_KEY_CODE, " );
		 sb.append( " '' AS C_KEY_NAME, " );
		 sb.append( " BB.N_YE_ZZ, " );//N_YE_ZZ 
		 sb.append( " BB.N_YE_FZZJ, " );//N_YE_FZZJ 
		 sb.append( " BB.N_YE_CY " );//N_YE_CY 
		 sb.append(" , BB.N_ZZSL ");
		 sb.append( " FROM ((SELECT GETLEVEL_KM(A.C_KM_CODE, " );
		 sb.append( " CASE " );
		 if(kmCLevel!=intgr){
			 sb.append( " WHEN (LENGTH(A.C_KM_CODE) - " );
			 sb.append( " LENGTH(REPLACE(A.C_KM_CODE, '.', ''))) + " );
			 sb.append( " (2 - ?) > 0 " );
			 sb.append( " AND (LENGTH(A.C_KM_CODE) - LENGTH(REPLACE(A.C_KM_CODE, '.', ''))) > 2 THEN " );
			 sb.append( " (LENGTH(A.C_KM_CODE) - " );
			 sb.append( " LENGTH(REPLACE(A.C_KM_CODE, '.', ''))) + (2 - ?) " );
			 sb.append( " WHEN (LENGTH(A.C_KM_CODE) - " );
			 sb.append( " LENGTH(REPLACE(A.C_KM_CODE, '.', ''))) + " );
			 sb.append( " (2 - ?) > 0 " );
			 sb.append( " AND (LENGTH(A.C_KM_CODE) - LENGTH(REPLACE(A.C_KM_CODE, '.', ''))) = 2 THEN " );
			 sb.append( " (LENGTH(A.C_KM_CODE) - " );
			 sb.append( " LENGTH(REPLACE(A.C_KM_CODE, '.', ''))) + (3 - ?) " );
			 sb.append( " ELSE " );
			 sb.append( kmCLevel-intgr+1 );
		 }else{
			 sb.append( " WHEN (LENGTH(A.C_KM_CODE) - " );
			 sb.append( " LENGTH(REPLACE(A.C_KM_CODE, '.', ''))) + " );
			 sb.append( " (2 - ?) > 0 THEN " );
			 sb.append( " (LENGTH(A.C_KM_CODE) - " );
			 sb.append( " LENGTH(REPLACE(A.C_KM_CODE, '.', ''))) + (2 - ?) " );
			 sb.append( " ELSE " );
			 sb.append( " 1 " );
		 }
		 sb.append( " END) AS C_KM_CODE, " );
		 sb.append( " GETLEVEL_KM(A.C_KM_CODE, " );
		 sb.append( " CASE " );
		 if(kmCLevel!=intgr){
			 sb.append( " WHEN (LENGTH(A.C_KM_CODE) - " );
			 sb.append( " LENGTH(REPLACE(A.C_KM_CODE, '.', ''))) + " );
			 sb.append( " (1 - ?) > 0 " );
			 sb.append( " AND (LENGTH(A.C_KM_CODE) - LENGTH(REPLACE(A.C_KM_CODE, '.', ''))) > 2 THEN " );
			 sb.append( " (LENGTH(A.C_KM_CODE) - " );
			 sb.append( " LENGTH(REPLACE(A.C_KM_CODE, '.', ''))) + (1 - ?) " );
			 sb.append( " WHEN (LENGTH(A.C_KM_CODE) - " );
			 sb.append( " LENGTH(REPLACE(A.C_KM_CODE, '.', ''))) + " );
			 sb.append( " (1 - ?) > 0 " );
			 sb.append( " AND (LENGTH(A.C_KM_CODE) - LENGTH(REPLACE(A.C_KM_CODE, '.', ''))) = 2 THEN " );
			 sb.append( " (LENGTH(A.C_KM_CODE) - " );
			 sb.append( " LENGTH(REPLACE(A.C_KM_CODE, '.', ''))) + (2 - ?) " );
			 sb.append( " ELSE " );
			 sb.append( kmCLevel-intgr );
		 }else{
			 sb.append( " WHEN (LENGTH(A.C_KM_CODE) - " );
			 sb.append( " LENGTH(REPLACE(A.C_KM_CODE, '.', ''))) + " );
			 sb.append( " (1 - ?) > 0 THEN " );
			 sb.append( " (LENGTH(A.C_KM_CODE) - " );
			 sb.append( " LENGTH(REPLACE(A.C_KM_CODE, '.', ''))) + (1 - ?) " );
			 sb.append( " ELSE " );
			 sb.append( " 1 " );
		 }
		 sb.append( " END) AS C_KM_CODE_P, " );
		 sb.append( " A.C_KM_NAME, " );
		 sb.append( " A.C_KEY_CODE, " );
		 sb.append( " A.C_KEY_NAME, " );
		 sb.append( " 0 AS N_YE_ZZ, " );//N_YE_ZZ 
		 sb.append( " 0 AS N_YE_FZZJ, " );//N_YE_FZZJ 
		 sb.append( " 0 AS N_YE_CY " );//N_YE_CY 
		 sb.append( " , 0 AS N_ZZSL ");
		 sb.append( " FROM T_R_FR_ASTSTAT A " );
		 sb.append( " WHERE (A.C_KM_CODE LIKE '1%' OR A.C_KM_CODE LIKE '2%' OR " );
		 sb.append( " A.C_KM_CODE LIKE '3%') " );
		 // The child half reads rows of the UNIT_LAYER children, while its plan lookup still
		 // compares RELA.C_PORT_CODE with a single bound code.
		 sb.append( " AND C_PORT_CODE  in (select c_port_code from t_p_ab_port where c_port_code_p = ? and c_dv_port_code ='UNIT_LAYER') " );
		 sb.append( " AND C_NAV_TYPE <> 'CHECK' " );
		 sb.append( " AND C_NAV_TYPE NOT IN ('TOTAL', 'TOTAL_ALL') " );
		 sb.append( " AND D_ASTSTAT = ? " );
		 sb.append( " ) BB LEFT JOIN (SELECT * " );
		 sb.append( " FROM T_F_SC_KM KM " );
		 sb.append( " WHERE KM.C_PLAN_CODE IN " );
		 sb.append( " (SELECT RELA.C_PLAN_CODE " );
		 sb.append( " FROM V_E_EXEC_PLAN_RELA RELA " );
		 sb.append( " WHERE RELA.C_PLAN_TYPE = 'AO_LEVEL' " );
		 sb.append( " AND RELA.C_PORT_CODE = ?)) C ON " );
		 sb.append( " BB.C_KM_CODE = C.C_KM_CODE)) " );
		 // No parent-code exclusion is applied here, unlike the balance and movement queries.
		 sb.append( " WHERE C_KM_CODE IS NOT NULL GROUP BY N_KM_LEVEL,C_KM_CODE, C_KM_CODE_P, C_KM_NAME, C_KEY_CODE, C_KEY_NAME " );
		 sb.append( " ORDER BY C_KM_CODE " );
		
		 return sb.toString();

	}

	 /** 
	  * 新科目编码 查询工作表 综合数据下钻内容sql 净值类与投资类
	  * @return
	  */
	 public String getQueryGZBDetailFristSql( ) {
	        // Five placeholders: parent portfolio, D_ASTSTAT date, key code, subject code and
	        // close cut-off date. Children are taken from T_P_AB_PORT by parent code alone, and
	        // those with product state 'PS6' closed on or before the cut-off are excluded. Rows
	        // are returned one per source row, without summing.
	        StringBuffer sb = new StringBuffer();
	        sb.append( " SELECT A.C_PORT_CODE, " );
	        // TOTAL rows report N_PORT_MV and TOTAL_ALL rows N_VA_RATE, with 0 when it is null;
	        // N_AMOUNT is always 0.
	        sb.append( " NVL(CASE " );
	        sb.append( " WHEN A.C_NAV_TYPE = 'TOTAL' THEN " );
	        sb.append( " A.N_PORT_MV " );
	        sb.append( " WHEN A.C_NAV_TYPE = 'TOTAL_ALL' THEN " );
	        sb.append( " A.N_VA_RATE " );
	        sb.append( " END, " );
	        sb.append( " 0) N_PORT_MONEY " );
	        sb.append(" ,0 AS N_AMOUNT ");
	        sb.append( " FROM T_R_FR_ASTSTAT A " );
	        sb.append( " WHERE C_PORT_CODE IN " );
	        sb.append( " (SELECT C_PORT_CODE FROM T_P_AB_PORT WHERE C_PORT_CODE_P = ?) " );
	        sb.append( " AND D_ASTSTAT = ? " );
	        sb.append( " AND C_KEY_CODE = ? " );
	        sb.append( " AND A.C_KM_CODE = ? " );
	        sb.append( " AND (C_NAV_TYPE = 'TOTAL' OR C_NAV_TYPE = 'TOTAL_ALL') " );
	        // The LIKE exclusions apply on top of the bound key, so binding DWJZ or SSZB returns
	        // no rows: DWJZ contains DW and SSZB ends in ZB.
	        sb.append( " AND A.C_KEY_CODE NOT LIKE '%DW%' " );
	        sb.append( " AND A.C_KEY_CODE NOT LIKE '%ZZL' " );
	        sb.append( " AND A.C_KEY_CODE NOT LIKE '%ZB' " );
	        sb.append( " AND A.C_KEY_CODE NOT LIKE '%JZB' " );
	        sb.append( " AND C_PORT_CODE NOT IN( SELECT C_PORT_CODE " );
	        sb.append( " FROM T_P_AB_PORT " );
	        sb.append( " WHERE C_DV_PROD_STATE = 'PS6' AND D_CLOSE <= ?) " );
	        return sb.toString();
	    }

	 
	 /**
	  * 新科目编码 查询工作表 综合数据下钻内容sql 分组合投资数据
	  * @return
	  */
	 public String getQueryGZBDetailSecondSql( ) {
	        // Three placeholders: parent portfolio, D_ASTSTAT date and close cut-off date. No
	        // C_NAV_TYPE filter applies, so CHECK, TOTAL and TOTAL_ALL rows whose subject code
	        // starts with 1, 2 or 3 are summed as well; NVL runs before SUM so nulls count as 0.
	        StringBuffer sb = new StringBuffer();
	        sb.append( " SELECT A.C_PORT_CODE, SUM(NVL(A.N_PORT_MV, 0)) N_PORT_MONEY " );
	        sb.append(" , SUM(NVL(A.N_AMOUNT, 0)) N_AMOUNT ");
	        sb.append( " FROM T_R_FR_ASTSTAT A " );
	        sb.append( " WHERE (A.C_KM_CODE LIKE '1%' OR A.C_KM_CODE LIKE '2%' OR " );
	        sb.append( " A.C_KM_CODE LIKE '3%') " );
	        sb.append( " AND C_PORT_CODE IN " );
	        sb.append( " (SELECT C_PORT_CODE FROM T_P_AB_PORT WHERE C_PORT_CODE_P = ?) " );
	        sb.append( " AND D_ASTSTAT = ? " );
	        sb.append( " AND C_PORT_CODE NOT IN( SELECT C_PORT_CODE " );
	        sb.append( " FROM T_P_AB_PORT " );
	        sb.append( " WHERE C_DV_PROD_STATE = 'PS6' AND D_CLOSE <= ?) " );
	        return sb.toString();
	    }

	 
	/**
	 *  新科目编码 查询交易数据核对 综合数据sql
	*/
	 public String queryTradeDataCheck(){
	        // Four placeholders: portfolio and trade date for the portfolio's own trades, then
	        // parent code and trade date for its UNIT_LAYER children. The first inner branch
	        // carries real amounts, the second zeros, and the outer query sums both per security,
	        // name, trade type, sub-type, C_DT_CODE and D_SETT_FIRST, so keys found only among
	        // children appear with zero amounts.
	        StringBuffer sb_main = new StringBuffer();
	        sb_main.append( " SELECT A.C_SEC_CODE, " );
	        sb_main.append( " A.C_SEC_NAME, " );
	        sb_main.append( " A.C_TD_TYPE, " );
	        sb_main.append( " A.C_DV_TYPE_SUB, " );
	        sb_main.append( " A.C_DT_CODE, " );
	        sb_main.append( " SUM(N_ZZ_QSJE) AS N_ZZ_QSJE, " );
	        sb_main.append( " SUM(N_FZ_QSJE_TOTAL) AS N_FZ_QSJE_TOTAL, " );
	        sb_main.append( " SUM(N_QSJE_CY) AS N_QSJE_CY, " );
	        sb_main.append( " SUM(A.N_ZZ_JYJE) N_ZZ_JYJE, " );
	        sb_main.append( " SUM(N_FZ_JYJE_TOTAL) AS N_FZ_JYJE_TOTAL, " );
	        sb_main.append( " SUM(A.N_JYJE_CY) N_JYJE_CY, " );
	        sb_main.append( " SUM(A.N_ZZ_JYSL) N_ZZ_JYSL, " );
	        sb_main.append( " SUM(A.N_FZ_JYSL_TOTAL) AS N_FZ_JYSL_TOTAL, " );
	        sb_main.append( " SUM(A.N_JYSL_CY) N_JYSL_CY, " );
	        sb_main.append( " SUM(N_ZZ_JYLX) AS N_ZZ_JYLX, " );
	        sb_main.append( " SUM(N_FZ_JYLX_TOTAL) AS N_FZ_JYLX_TOTAL, " );
	        sb_main.append( " SUM(N_JYLX_CY) AS N_JYLX_CY, " );
	        sb_main.append( " SUM(N_ZZ_JYFY) AS N_ZZ_JYFY, " );
	        sb_main.append( " SUM(N_FZ_JYFY_TOTAL) AS N_FZ_JYFY_TOTAL, " );
	        sb_main.append( " SUM(N_JYFY_CY) AS N_JYFY_CY" );
	        // D_SETT_FIRST is part of every GROUP BY, so the same security and types settling on
	        // two dates produce two rows.
	        sb_main.append( " ,D_SETT_FIRST");
	        sb_main.append( " FROM (" );
	        sb_main.append( " SELECT A.C_SEC_CODE, " );
	        sb_main.append( " A.C_SEC_NAME, " );
	        sb_main.append( " A.C_TD_TYPE, " );
	        sb_main.append( " A.C_DV_TYPE_SUB, " );
	        sb_main.append( " A.C_DT_CODE, " );
	        sb_main.append( " SUM(N_ZZ_QSJE) AS N_ZZ_QSJE, " );
	        sb_main.append( " SUM(N_FZ_QSJE_TOTAL) AS N_FZ_QSJE_TOTAL, " );
	        sb_main.append( " SUM(N_QSJE_CY) AS N_QSJE_CY, " );
	        sb_main.append( " SUM(A.N_ZZ_JYJE) N_ZZ_JYJE, " );
	        sb_main.append( " SUM(N_FZ_JYJE_TOTAL) AS N_FZ_JYJE_TOTAL, " );
	        sb_main.append( " SUM(A.N_JYJE_CY) N_JYJE_CY, " );
	        sb_main.append( " SUM(A.N_ZZ_JYSL) N_ZZ_JYSL, " );
	        sb_main.append( " SUM(A.N_FZ_JYSL_TOTAL) AS N_FZ_JYSL_TOTAL, " );
	        sb_main.append( " SUM(A.N_JYSL_CY) N_JYSL_CY, " );
	        sb_main.append( " SUM(N_ZZ_JYLX) AS N_ZZ_JYLX, " );
	        sb_main.append( " SUM(N_FZ_JYLX_TOTAL) AS N_FZ_JYLX_TOTAL, " );
	        sb_main.append( " SUM(N_JYLX_CY) AS N_JYLX_CY, " );
	        sb_main.append( " SUM(N_ZZ_JYFY) AS N_ZZ_JYFY, " );
	        sb_main.append( " SUM(N_FZ_JYFY_TOTAL) AS N_FZ_JYFY_TOTAL, " );
	        sb_main.append( " SUM(N_JYFY_CY) AS N_JYFY_CY" );
	        sb_main.append( " ,D_SETT_FIRST");
	        // The innermost select turns each trade of the portfolio into ledger, auxiliary and
	        // difference columns for settlement money, trade money, quantity, interest and fees;
	        // the auxiliary column is 0 and the difference repeats the ledger value.
	        sb_main.append( " FROM (SELECT A.C_SEC_CODE, " );
	        sb_main.append( " A.C_SEC_NAME, " );
	        sb_main.append( " A.C_TD_TYPE, " );
	        sb_main.append( " A.C_DV_TYPE_SUB, " );
	        sb_main.append( " A.C_DT_CODE, " );
	        // For C_DT_CODE 'PJJY_DF' the settlement figure comes from N_TD_MONEY, otherwise from
	        // N_SETT_MONEY_DUE; there is no NVL here, so a null stays null and SUM skips it.
	        sb_main.append( " CASE " );
	        sb_main.append( " WHEN A.C_DT_CODE = 'PJJY_DF' THEN " );
	        sb_main.append( " A.N_TD_MONEY " );
	        sb_main.append( " ELSE " );
	        sb_main.append( " A.N_SETT_MONEY_DUE " );
	        sb_main.append( " END N_ZZ_QSJE, " );
	        sb_main.append( " 0 N_FZ_QSJE_TOTAL, " );
	        sb_main.append( " CASE " );
	        sb_main.append( " WHEN A.C_DT_CODE = 'PJJY_DF' THEN " );
	        sb_main.append( " A.N_TD_MONEY " );
	        sb_main.append( " ELSE " );
	        sb_main.append( " A.N_SETT_MONEY_DUE " );
	        sb_main.append( " END N_QSJE_CY, " );
	        // Trade money and quantity use NVL, so a missing value counts as 0 in both ledger and
	        // difference columns.
	        sb_main.append( " NVL(A.N_TD_MONEY, 0) N_ZZ_JYJE, " );
	        sb_main.append( " 0 N_FZ_JYJE_TOTAL, " );
	        sb_main.append( " NVL(A.N_TD_MONEY, 0) N_JYJE_CY, " );
	        sb_main.append( " NVL(A.N_TD_AMOUNT, 0) N_ZZ_JYSL, " );
	        sb_main.append( " 0 N_FZ_JYSL_TOTAL, " );
	        sb_main.append( " NVL(A.N_TD_AMOUNT, 0) N_JYSL_CY, " );
	        // For trade types HGJY, CJJY and CKTZ only the sub-types HGJY_DQ, CJJY_DQ and CKTZ_DQ
	        // carry interest: an HGJY trade of sub-type HGJY_DQ with income 100 yields 100, any
	        // other HGJY sub-type yields 0, and other trade types yield their income, or 0 when it
	        // is null.
	        sb_main.append( " CASE " );
	        sb_main.append( "  WHEN A.C_TD_TYPE IN ('HGJY', 'CJJY','CKTZ') THEN " );
	        sb_main.append( "    CASE WHEN A.C_DV_TYPE_SUB IN ('HGJY_DQ', 'CJJY_DQ','CKTZ_DQ') " );
	        sb_main.append( "         THEN NVL(A.N_INCOME, 0)  ELSE 0 END " );
	        sb_main.append( "  ELSE NVL(A.N_INCOME, 0) " );
	        sb_main.append( " END N_ZZ_JYLX, " );
	        sb_main.append( " 0 N_FZ_JYLX_TOTAL, " );
	        sb_main.append( " CASE " );
	        sb_main.append( "  WHEN A.C_TD_TYPE IN ('HGJY', 'CJJY','CKTZ') THEN " );
	        sb_main.append( "    CASE WHEN A.C_DV_TYPE_SUB IN ('HGJY_DQ', 'CJJY_DQ','CKTZ_DQ') " );
	        sb_main.append( "         THEN NVL(A.N_INCOME, 0)  ELSE 0 END " );
	        sb_main.append( "  ELSE NVL(A.N_INCOME, 0) " );
	        sb_main.append( " END N_JYLX_CY, " );
	        // The N_FEE_YJ term sits inside an SQL block comment, so the fee is N_FEE_JYJ plus
	        // N_FEE_JYS only, each null counted as 0.
	        sb_main.append( " /*NVL(A.N_FEE_YJ, 0) + */ NVL(A.N_FEE_JYJ, 0) + " );
	        sb_main.append( " NVL(A.N_FEE_JYS, 0) N_ZZ_JYFY, " );
	        sb_main.append( " 0 N_FZ_JYFY_TOTAL, " );
	        sb_main.append( " /*NVL(A.N_FEE_YJ, 0) + */ NVL(A.N_FEE_JYJ, 0) + " );
	        sb_main.append( " NVL(A.N_FEE_JYS, 0) N_JYFY_CY" );
	        sb_main.append( " ,A.D_SETT_FIRST ");
	        sb_main.append( " FROM V_D_AC_TRADE_ZFDZ A " );
	        sb_main.append( " WHERE C_PORT_CODE = ?  " );
	        // Sub-types HGJY_ZR, CJJY_ZR and CKTZ_ZR are excluded; a row with a null C_DV_TYPE_SUB
	        // is excluded too, because NOT IN is not true for null.
	        sb_main.append( " AND C_DV_TYPE_SUB NOT IN ('HGJY_ZR', 'CJJY_ZR', 'CKTZ_ZR') " );
	        sb_main.append( " AND D_TRADE = ? )" );
	        sb_main.append( " A");
	        sb_main.append( " GROUP BY A.C_SEC_CODE, " );
	        sb_main.append( " A.C_SEC_NAME, " );
	        sb_main.append( " A.C_TD_TYPE, " );
	        sb_main.append( " A.C_DV_TYPE_SUB, " );
	        sb_main.append( " A.C_DT_CODE, " );
	        sb_main.append( " A.D_SETT_FIRST");
	        // Child branch: every amount is 0, so these rows only add keys; a group whose
	        // settlement values are all null in the first branch sums to 0 when a matching child
	        // row is present.
	        sb_main.append( " UNION ALL");
	        sb_main.append( " SELECT A.C_SEC_CODE, " );
	        sb_main.append( " A.C_SEC_NAME, " );
	        sb_main.append( " A.C_TD_TYPE, " );
	        sb_main.append( " A.C_DV_TYPE_SUB, " );
	        sb_main.append( " A.C_DT_CODE, " );
	        sb_main.append( " SUM(N_ZZ_QSJE) AS N_ZZ_QSJE, " );
	        sb_main.append( " SUM(N_FZ_QSJE_TOTAL) AS N_FZ_QSJE_TOTAL, " );
	        sb_main.append( " SUM(N_QSJE_CY) AS N_QSJE_CY, " );
	        sb_main.append( " SUM(A.N_ZZ_JYJE) N_ZZ_JYJE, " );
	        sb_main.append( " SUM(N_FZ_JYJE_TOTAL) AS N_FZ_JYJE_TOTAL, " );
	        sb_main.append( " SUM(A.N_JYJE_CY) N_JYJE_CY, " );
	        sb_main.append( " SUM(A.N_ZZ_JYSL) N_ZZ_JYSL, " );
	        sb_main.append( " SUM(A.N_FZ_JYSL_TOTAL) AS N_FZ_JYSL_TOTAL, " );
	        sb_main.append( " SUM(A.N_JYSL_CY) N_JYSL_CY, " );
	        sb_main.append( " SUM(N_ZZ_JYLX) AS N_ZZ_JYLX, " );
	        sb_main.append( " SUM(N_FZ_JYLX_TOTAL) AS N_FZ_JYLX_TOTAL, " );
	        sb_main.append( " SUM(N_JYLX_CY) AS N_JYLX_CY, " );
	        sb_main.append( " SUM(N_ZZ_JYFY) AS N_ZZ_JYFY, " );
	        sb_main.append( " SUM(N_FZ_JYFY_TOTAL) AS N_FZ_JYFY_TOTAL, " );
	        sb_main.append( " SUM(N_JYFY_CY) AS N_JYFY_CY" );
	        sb_main.append( " ,D_SETT_FIRST");
	        sb_main.append( " FROM (SELECT A.C_SEC_CODE, " );
	        sb_main.append( " A.C_SEC_NAME, " );
	        sb_main.append( " A.C_TD_TYPE, " );
	        sb_main.append( " A.C_DV_TYPE_SUB, " );
	        sb_main.append( " A.C_DT_CODE, " );
	        sb_main.append( " 0 N_ZZ_QSJE, " );
	        sb_main.append( " 0 N_FZ_QSJE_TOTAL, " );
	        sb_main.append( " 0 N_QSJE_CY, " );
	        sb_main.append( " 0 N_ZZ_JYJE, " );
	        sb_main.append( " 0 N_FZ_JYJE_TOTAL, " );
	        sb_main.append( " 0 N_JYJE_CY, " );
	        sb_main.append( " 0 N_ZZ_JYSL, " );
	        sb_main.append( " 0 N_FZ_JYSL_TOTAL, " );
	        sb_main.append( " 0 N_JYSL_CY, " );
	        sb_main.append( " 0 N_ZZ_JYLX, " );
	        sb_main.append( " 0 N_FZ_JYLX_TOTAL, " );
	        sb_main.append( " 0 N_JYLX_CY, " );
	        sb_main.append( " 0 N_ZZ_JYFY, " );
	        sb_main.append( " 0 N_FZ_JYFY_TOTAL, " );
	        sb_main.append( " 0 N_JYFY_CY" );
	        sb_main.append( " ,A.D_SETT_FIRST ");
	        sb_main.append( " FROM V_D_AC_TRADE_ZFDZ A " );
	        // Children are the UNIT_LAYER portfolios of the bound parent code; the same sub-type
	        // exclusion and trade-date test apply.
	        sb_main.append( " WHERE C_PORT_CODE in (select c_port_code from t_p_ab_port where c_port_code_p = ? and c_dv_port_code ='UNIT_LAYER')  " );
	        sb_main.append( " AND C_DV_TYPE_SUB NOT IN ('HGJY_ZR', 'CJJY_ZR', 'CKTZ_ZR') " );
	        sb_main.append( " AND D_TRADE = ? )" );
	        sb_main.append( " A");
	        sb_main.append( " GROUP BY A.C_SEC_CODE, " );
	        sb_main.append( " A.C_SEC_NAME, " );
	        sb_main.append( " A.C_TD_TYPE, " );
	        sb_main.append( " A.C_DV_TYPE_SUB, " );
	        sb_main.append( " A.C_DT_CODE, " );
	        sb_main.append( " A.D_SETT_FIRST");
	        // This parenthesis ends the union; the outer GROUP BY repeats the six keys so each key
	        // combination appears once.
	        sb_main.append( " ) A");
	        sb_main.append( " GROUP BY A.C_SEC_CODE, " );
	        sb_main.append( " A.C_SEC_NAME, " );
	        sb_main.append( " A.C_TD_TYPE, " );
	        sb_main.append( " A.C_DV_TYPE_SUB, " );
	        sb_main.append( " A.C_DT_CODE, " );
	        sb_main.append( " A.D_SETT_FIRST");
	        return sb_main.toString();
	    }

	 

	/**
	 *  新科目编码 查询交易数据核对 明细(下钻)sql
	*/
	 public String queryTradeDataDetailCheck(){
	        // Seven placeholders: parent portfolio, trade date, security code, sub-type, trade
	        // type, C_DT_CODE and D_SETT_FIRST, the same keys that identify one row of
	        // queryTradeDataCheck. Settlement, interest and fee use the same expressions as that
	        // summary, but values are returned per trade and per child portfolio without summing,
	        // and children are chosen by parent code alone.
	        StringBuffer sb = new StringBuffer();
	        sb.append( " SELECT A.C_PORT_CODE, " );
	        sb.append( " A.C_SEC_CODE, " );
	        sb.append( " A.C_SEC_NAME, " );
	        sb.append( " CASE " );
	        sb.append( " WHEN A.C_DT_CODE = 'PJJY_DF' THEN " );
	        sb.append( " A.N_TD_MONEY " );
	        sb.append( " ELSE " );
	        sb.append( " A.N_SETT_MONEY_DUE " );
	        sb.append( " END N_SETT_MONEY_DUE, " );
	        sb.append( " NVL(A.N_TD_MONEY, 0) N_TRADE_MONEY, " );
	        sb.append( " NVL(A.N_TD_AMOUNT, 0) N_TRADE_AMOUNT, " );
	        sb.append( " CASE " );
	        sb.append( "  WHEN A.C_TD_TYPE IN ('HGJY', 'CJJY','CKTZ') THEN " );
	        sb.append( "    CASE WHEN A.C_DV_TYPE_SUB IN ('HGJY_DQ', 'CJJY_DQ','CKTZ_DQ') " );
	        sb.append( "         THEN NVL(A.N_INCOME, 0)  ELSE 0 END " );
	        sb.append( "  ELSE NVL(A.N_INCOME, 0) " );
	        sb.append( " END N_TRADE_INTEREST, " );
	        sb.append( " (/*NVL(A.N_FEE_YJ, 0) + */NVL(A.N_FEE_JYJ, 0) + NVL(A.N_FEE_JYS, 0)) N_TRADE_FEE" );
	        sb.append( " FROM V_D_AC_TRADE_ZFDZ A " );
	        sb.append( " WHERE C_PORT_CODE IN " );
	        sb.append( " (SELECT C_PORT_CODE " );
	        sb.append( " FROM T_P_AB_PORT " );
	        sb.append( " WHERE C_PORT_CODE_P = ?) " );
	        sb.append( " AND C_DV_TYPE_SUB NOT IN ('HGJY_ZR', 'CJJY_ZR', 'CKTZ_ZR') " );
	        sb.append( " AND D_TRADE = ? " );
	        sb.append( " AND C_SEC_CODE = ? " );
	        // A null bound sub-type is compared as a single space, so it matches only rows whose
	        // sub-type is exactly one space; rows with a null sub-type are already excluded by the
	        // NOT IN above.
	        sb.append( " AND A.C_DV_TYPE_SUB = NVL(?, ' ') " );
	        sb.append( " AND A.C_TD_TYPE = ? " );
	        sb.append( " AND A.C_DT_CODE = ? " );
	        sb.append( " AND A.D_SETT_FIRST = ? " );
	        return sb.toString();
	    }

	/**
	 * 获取展示级别
	 * @return
	 * @throws Exception
	 */
	public String getLevelSql() throws Exception{
		// One placeholder, the portfolio code. The query returns the length of C_KM_SPEC for the
		// portfolio's AO_LEVEL plan, or null when the left join finds no spec row with
		// N_CHECK_STATE 1.
		String sql = "";
		StringBuffer sb = new StringBuffer();
        try {
            sb.append("SELECT LENGTH(C_KM_SPEC) FROM V_E_EXEC_PLAN_RELA A LEFT JOIN ");
            sb.append(" (SELECT C_KM_SPEC,C_PLAN_CODE FROM T_F_SC_KM_RELA WHERE N_CHECK_STATE = 1)B ");
            sb.append(" ON A.C_PLAN_CODE = B.C_PLAN_CODE WHERE A.C_PLAN_TYPE='AO_LEVEL'");
            // The unqualified N_CHECK_STATE here refers to A, since subquery B exposes only
            // C_KM_SPEC and C_PLAN_CODE; B's own check-state test is inside the subquery.
            sb.append(" AND C_PORT_CODE = ? AND N_CHECK_STATE = 1"); 
            sql = sb.toString();

        } catch(Exception e) {
            throw e;

        } finally {
            //释放StringBuffer
            StringUtil.clearStringBuffer(sb);

        }
     // sql was produced by toString before the finally block runs, and a String does not change
     // when the buffer is cleared, so the returned text is complete.
     return sql;
	}

	/**
	 * 附加数据查询
	 * 无 EXTRA 时查询汇总指标数据，有 EXTRA 时查询指定指标的分组合明细
	 * @return
	 */
	public String getExtraStatDataSql(HashMap<String,Object> paraMap){
		// No placeholders: map values are written into the text with each single quote doubled, so
		// A'B becomes 'A''B'. Only the presence of the EXTRA key matters; its value is never read.
		// C_POOL_CODE and D_BUSI must be present and non-null in both forms, and C_KEY_CODE as
		// well when EXTRA is present, otherwise toString throws NullPointerException.
		StringBuffer sbSelectSQL = new StringBuffer();
		if(!paraMap.containsKey("EXTRA")){
			sbSelectSQL.setLength(0);
	        // Summary form: one level-1 row per distinct subject code, C_KM_CODE_T, name and key,
	        // showing C_KEY_NAME as the code and C_KM_CODE_T as the parent code, with market value
	        // and quantity summed over TOTAL and TOTAL_ALL rows.
	        sbSelectSQL.append( " SELECT 1 AS N_KM_LEVEL, " );
	        sbSelectSQL.append("        C_KEY_NAME AS C_KM_CODE, ");
	        sbSelectSQL.append("        C_KM_CODE_T AS C_KM_CODE_P, ");
	        sbSelectSQL.append("        '' as C_KM_NAME, ");
	        sbSelectSQL.append("        C_KEY_CODE, ");
	        sbSelectSQL.append("        C_KEY_NAME, ");
	        sbSelectSQL.append("        SUM(N_PORT_MV) AS N_YE_ZZ, ");
	        sbSelectSQL.append("        0 AS N_YE_FZZJ, ");
	        sbSelectSQL.append("        SUM(N_PORT_MV) AS N_YE_CY, ");
	        sbSelectSQL.append("        SUM(N_AMOUNT) AS N_ZZSL, ");
	        sbSelectSQL.append("        0 AS N_FZSL_TOTAL, ");
	        sbSelectSQL.append("        SUM(N_AMOUNT) AS N_SLCY ");
	        sbSelectSQL.append("   FROM T_R_FR_ASTSTAT ");
	        // Only the five listed indicator keys are read, for the single pool portfolio rather
	        // than its children.
	        sbSelectSQL.append("  WHERE C_KEY_CODE IN ('SSZB','ZCHJ','ZCJZ','FZHJ','DWJZ') ");
	        sbSelectSQL.append("    AND C_PORT_CODE = " + "'" + paraMap.get("C_POOL_CODE").toString().replace("'", "''") + "'" + " ");
	        // D_BUSI must be text in yyyy-MM-dd form, because to_date parses it with that mask.
	        sbSelectSQL.append("    AND D_ASTSTAT = " + "to_date('" + paraMap.get("D_BUSI").toString().replace("'", "''") +"','yyyy-MM-dd') ");
	        sbSelectSQL.append("    AND (C_NAV_TYPE = 'TOTAL' OR C_NAV_TYPE = 'TOTAL_ALL') ");
	        sbSelectSQL.append("    GROUP BY C_KM_CODE, ");
	        sbSelectSQL.append("             C_KM_CODE_T, ");
	        sbSelectSQL.append("             C_KM_NAME, ");
	        sbSelectSQL.append("             C_KEY_CODE, ");
	        sbSelectSQL.append("             C_KEY_NAME ");
		}else{
	        sbSelectSQL.setLength(0);
	        // Detail form: for each child of the pool with N_CHECK_STATE 1, sums original value,
	        // portfolio value and quantity of the given key on the business date, with NVL before
	        // SUM, excluding 'PS6' products closed on or before that date.
	        sbSelectSQL.append( " SELECT A.C_PORT_CODE, " );
	        sbSelectSQL.append( " A.C_KEY_CODE, " );
	        sbSelectSQL.append( " SUM(NVL(A.N_ORIG_MV, 0)) N_ORIG_MONEY, " );
	        sbSelectSQL.append( " SUM(NVL(A.N_PORT_MV, 0)) N_PORT_MONEY, " );
	        sbSelectSQL.append( " SUM(NVL(A.N_AMOUNT, 0)) N_AMOUNT " );
	        sbSelectSQL.append( " FROM T_R_FR_ASTSTAT A " );
	        sbSelectSQL.append( " WHERE C_KEY_CODE = " );
	        sbSelectSQL.append( "'" + paraMap.get("C_KEY_CODE").toString().replace("'", "''") +"' " );
	        sbSelectSQL.append( " AND C_PORT_CODE IN (SELECT C_PORT_CODE " );
	        sbSelectSQL.append( " FROM T_P_AB_PORT " );
	        sbSelectSQL.append( " WHERE C_PORT_CODE_P = " );
	        sbSelectSQL.append( "'" +  paraMap.get("C_POOL_CODE").toString().replace("'", "''") + "' " );
	        sbSelectSQL.append( " AND N_CHECK_STATE = 1) " );
	        sbSelectSQL.append( " AND D_ASTSTAT = " );
	        sbSelectSQL.append( "to_date('" + paraMap.get("D_BUSI").toString().replace("'", "''") +"','yyyy-MM-dd') " );
	        sbSelectSQL.append( " AND C_PORT_CODE NOT IN( SELECT C_PORT_CODE " );
	        sbSelectSQL.append( " FROM T_P_AB_PORT " );
	        sbSelectSQL.append( " WHERE C_DV_PROD_STATE = 'PS6' AND D_CLOSE <= " );
	        sbSelectSQL.append( "to_date('" + paraMap.get("D_BUSI").toString().replace("'", "''") +"','yyyy-MM-dd')) " );
	        // Grouping by portfolio and key gives one row per child portfolio, since the key is
	        // fixed by the filter above.
	        sbSelectSQL.append( " GROUP BY C_PORT_CODE,C_KEY_CODE " );
		}
		return sbSelectSQL.toString();
	}

}
