/*
 * Builds the Oracle SQL text that reads, totals, writes and deletes check results in
 * T_F_SC_CHECK_RESULT, and the totals from T_D_AI_ACT_VAL, T_D_AI_STOCK and T_D_AC_TRADE_EN that
 * are set against the mapping in T_F_SC_CHECK_MAP. Each method returns a string with ?
 * placeholders, and the caller binds values in the order the placeholders appear; dates go in as
 * 'yyyy-MM-dd' text for to_date. The condition-driven queries share setWhereSql, which turns a
 * list of column names into predicates, so the caller's values must follow the same name order.
 * Most aggregate queries match codes by their parent, the text before the last '.', with '[root]'
 * for a code that has none. Several return tree rows through NodeCode and ParentCode columns.
 */
package com.brabelor.fina.sc.kmchkres.dao;

import com.brabelor.framework.api.mvc.dao.sql.DBNameResolver;
import com.brabelor.framework.api.mvc.dao.sql.SQLBuilder;
import com.brabelor.framework.api.mvc.dao.sql.SqlUtil;
import com.brabelor.framework.api.util.StringUtil;

import java.util.List;

/**
 * Has no fields, so one instance can serve any number of calls. Every SQL method fills its own
 * local StringBuffer and returns a new String from it.
 */
public class KmChkResSqlBuilder implements SQLBuilder {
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

	@Override
	public String getColumnNameByProperty(DBNameResolver dbNameResolver, String name) {
		// The property name goes to KmChkResColumnName.valueOf unchanged, and the resolver gives
		// back the column name for that value.
		return dbNameResolver.getColumnName(KmChkResColumnName.valueOf(name));
	}
	public String getRecycleTableName(DBNameResolver dbNameResolver) {
		// Uses the same KmChkResTableName.userInfo value as getTableName but asks the resolver for
		// its log table.
		return dbNameResolver.getLogTableName(KmChkResTableName.userInfo);
	}
	@Override
	public String getTableName(DBNameResolver dbNameResolver) {
		// The query methods below name their tables directly in the SQL text, so only the
		// framework's generic paths use this resolver lookup.
		return dbNameResolver.getTableName(KmChkResTableName.userInfo);
	}
	
	/**
	 * Appends one predicate per recognised name in paraNameList, each ending in " AND ", so the
	 * caller's bind values must follow the list order. Only C_PLAN_CODE, D_CHECK and C_KM_CODE_EX
	 * add a predicate. Any other name adds nothing here and so needs no bind value here either. A
	 * name given twice adds its predicate twice and needs two values. All predicates use the alias
	 * a, so the target query must name its table a.
	 */
	private void setWhereSql(StringBuffer valueFieldbuf, List<String> paraNameList){
        // Whatever SqlUtil.getCheckStateClause returns for the list and alias "a" goes in ahead of
        // the column predicates.
        valueFieldbuf.append(SqlUtil.getCheckStateClause(paraNameList, "a"));
  		for (String fieldName : paraNameList) {
         // Names match case-insensitively, so "c_plan_code" works too. Example:
         // ["C_PLAN_CODE","D_CHECK"] appends " a.C_PLAN_CODE = ? AND " and then " a.D_CHECK =
         // to_date(?,'yyyy-MM-dd') AND ", which takes a plan code and then a date string such as
         // "2024-03-31".
         if(fieldName.equalsIgnoreCase("C_PLAN_CODE")){
       	  valueFieldbuf.append(" a.C_PLAN_CODE = ? AND ");
             continue;
         }else if(fieldName.equalsIgnoreCase("D_CHECK")){
       	  // The date value is bound as text and parsed with the 'yyyy-MM-dd' mask, so the caller
       	  // passes a string, not a date object.
       	  valueFieldbuf.append(" a.D_CHECK = to_date(?,'yyyy-MM-dd') AND ");
             continue;
         }else if(fieldName.equalsIgnoreCase("C_KM_CODE_EX")){
       	  // This is the last branch, so it needs no continue before the loop moves on.
       	  valueFieldbuf.append(" a.C_KM_CODE_EX = ?  AND ");
         }
	   	}
        // Runs only when something was appended. delLastSplitMark is given the same " AND " text
        // that every predicate ends with.
        if (valueFieldbuf.length() > 0) {
            StringUtil.delLastSplitMark(valueFieldbuf," AND ");
        }
	}
	
	//获取总数
	@Override
	public String getQueryConditionCountSql(List<String> paraNameList)  throws Exception{
         // Returns a count query over T_F_SC_CHECK_RESULT with the same filter as
         // getQueryConditionSql. It takes the same bind values, in the same order, so a caller can
         // page through one query and count with the other.
         String retSql = "";
         StringBuffer buf = new StringBuffer();
         StringBuffer valueFieldbuf = new StringBuffer();
         try {
        	// The filter is built before the select text because the where keyword is added only
        	// when the filter turns out non-empty.
        	setWhereSql(valueFieldbuf, paraNameList);
 			buf.append(" select count(*) as CNT from T_F_SC_CHECK_RESULT a");
 			// With an empty list the filter is empty and the query counts every row of the table.
 			if(valueFieldbuf.length() > 0){
 				buf.append(" where ").append(valueFieldbuf);
 			}
            
			retSql = buf.toString();
		} catch (Exception ex) {
			// The exception goes back to the caller unchanged. The catch only lets the finally
			// block run first.
			throw ex;
		} finally {
			// toString has already copied the text into retSql, so clearing both buffers leaves
			// the returned string intact.
			StringUtil.clearStringBuffer(buf);
			StringUtil.clearStringBuffer(valueFieldbuf);
		}

		return retSql;
	}

	//条件查询
	@Override
	public String getQueryConditionSql(List<String> paraNameList)  throws Exception{
        // Selects every column of the result table under the alias a, filtered by setWhereSql from
        // paraNameList. The bind values follow the list order.
        String retSql = "";
        StringBuffer buf = new StringBuffer();
        StringBuffer valueFieldbuf = new StringBuffer();
        try {
        	setWhereSql(valueFieldbuf, paraNameList);
        	buf.append(" select a.*");
        	buf.append(" from T_F_SC_CHECK_RESULT a ");
			if(valueFieldbuf.length() > 0){
				buf.append(" where ").append(valueFieldbuf); 
			}
			// Rows come back in D_CHECK order only. Rows with the same check date have no set
			// order between them.
			buf.append("  order by a.D_CHECK  "); 
			retSql = buf.toString();
		} catch (Exception ex) {
			throw ex;
		} finally {
			StringUtil.clearStringBuffer(buf);
			StringUtil.clearStringBuffer(valueFieldbuf);
		}  
		return retSql;
	}
	
	public String getKmChkResByPdCodeSql(){
		StringBuffer buf = new StringBuffer();
		// Takes one bind value, the port code. It returns every result row for that port, across
		// all plans and dates.
		buf.append(" select t.*                         ");
		buf.append(" from T_F_SC_CHECK_RESULT t         ");
		buf.append(" where t.c_port_code = ?            ");
		return buf.toString();
	} 
	
	public String getParamSql(){
		StringBuffer buf = new StringBuffer();
		// The aliases setCode, funType and checker are the names the caller reads these columns
		// under. The plan code is the single bind value.
		buf.append(" select t.c_port_code as setCode,t.c_dv_fun as funType,t.c_dv_checker as checker  ");
		buf.append(" from T_F_SC_CHECK_PLAN t              ");
		buf.append(" where t.c_plan_code = ?               ");
		return buf.toString();
	}
	
	
	public String getTotalMoneySql(){
		StringBuffer buf = new StringBuffer();
		// Totals, per external code, the debit, credit and balance of T_D_AI_ACT_VAL lines whose
		// parent code matches a mapped internal code. Bind order: plan code, external code, port
		// code, check date.
		buf.append(" select    bal.c_km_code_ex ,sum(bal.N_A_DEB) as N_A_DEB, sum(bal.N_A_CRE) as N_A_CRE,sum(bal.N_A_BAL) as N_A_BAL             ");
		buf.append("      from ( select b.c_km_code_ex,                                                                                           ");
		// Parent of the line's code: '1002.01.03' gives '1002.01', and a code with no '.' gives
		// '[root]'.
		buf.append("        NVL(substr(a.C_KM_CODE, 1, instr(a.C_KM_CODE, '.', -1) - 1),'[root]') as C_KM_CODE_P,                                 ");
		// Takes the mapped internal code when the mapping has one, else the line's own code.
		buf.append("        NVL(b.C_KM_CODE_IN, a.C_KM_CODE) as C_KM_CODE_T,                                                                      ");
		buf.append("        NVL(b.C_KM_CODE_P,NVL(substr(a.C_KM_CODE, 1, instr(a.C_KM_CODE, '.', -1) - 1),'[root]')) as C_KM_CODE_P_T,            ");
		// N_Way splits each line's amount. With N_Way 1 and N_Amount 500, N_A_DEB is 500 and
		// N_A_CRE is 0. With N_Way -1, the 500 goes to N_A_CRE. Any other N_Way value counts in
		// neither column.
		buf.append("        (case when a.N_Way = 1 then a.N_Amount else 0 end) as N_A_DEB,                                                        ");
		buf.append("        (case when a.N_Way = -1 then a.N_Amount else 0 end) as N_A_CRE,                                                       ");
		// Both branches give the signed amount, so the balance is N_Way times N_Amount whenever
		// the item's fund way c.N_WAY is 1 or -1, and 0 otherwise. Example: N_Way -1, amount 200,
		// fund way 1 gives -200.
		buf.append("        (case when c.N_WAY = 1 then a.N_Way * a.N_Amount when c.N_WAY = -1 then a.N_Way * a.N_Amount else 0 end) as N_A_BAL   ");
		buf.append("   from T_D_AI_ACT_VAL a                                                                                                      ");
		// Only mapping rows for the bound plan and external code take part, each carrying its
		// parent code from t_f_sc_km. A line that matches several such rows by parent is counted
		// once for each of them.
		buf.append("   join (select a.*, b.c_km_code_p  from T_F_SC_CHECK_MAP a join t_f_sc_km b                                        ");
		buf.append("   on a.c_km_code_IN = b.c_km_code where a.c_plan_code = ? and a.c_km_code_ex = ?) b                                          ");
		// Each voucher line is joined to the mapping by the parent of its subject code. instr with
		// -1 finds the last '.', so '1002.01.03' becomes '1002.01'. A code with no '.' gives instr
		// 0, substr(code, 1, -1) is then NULL in Oracle, and NVL turns it into '[root]'. The
		// mapped internal code on the right is cut to its parent in the same way.
		buf.append("       on NVL(substr(a.C_KM_CODE, 1, instr(a.C_KM_CODE, '.', -1) - 1), '[root]') = NVL(substr(b.C_KM_CODE_IN, 1, instr(b.C_KM_CODE_IN, '.', -1) - 1), '[root]') ");
		// The inner join drops lines whose C_Dai_Code has no row in T_S_Dai_Item. Such lines count
		// in none of the totals.
		buf.append(" \t\tjoin (select C_DAI_CODE, N_FUND_WAY as N_WAY, C_DV_KM_Cls                              ");
		buf.append("  from T_S_Dai_Item) c on a.C_Dai_Code = c.c_Dai_Code where a.C_Port_Code = ? and a.N_CHECK_STATE = 1                  \t   \t  ");
		// Length(LTrim(...)) > 0 drops codes that are blank or only spaces, and also NULL codes,
		// because the length of NULL is NULL and the test is not true.
		buf.append("   and Length(LTrim(a.C_KM_CODE)) > 0 and a.D_Chk_Acc = to_date(?, 'yyyy-MM-dd')) bal  group by   bal.c_km_code_ex \t\t\t  ");
		return buf.toString();
	}
	
	public String getDetailMoneySql(){
		StringBuffer buf = new StringBuffer();
		// Gives per-code detail rows with the same parent matching as getTotalMoneySql, plus stock
		// totals. Bind order: plan code, external code, port code, check date, port code for
		// stock, stock date.
		buf.append("    select c_km_code, c_dc_code, c_km_code_t,c_km_code_p, c_km_code_p_t,");
		buf.append("           sum(N_A_DEB) as N_A_DEB,sum(N_A_CRE) as N_A_CRE,sum(N_A_BAL) as N_A_BAL");
		buf.append("    from (select a.C_Port_Code, ");
		buf.append("             a.C_KM_Code as C_KM_Code, a.C_DC_CODE,");
		buf.append("             NVL(substr(a.C_KM_CODE, 1, instr(a.C_KM_CODE, '.', -1) - 1),");
		buf.append("             '[root]') as C_KM_CODE_P,");
		buf.append("             NVL(b.C_KM_CODE_IN, a.C_KM_CODE) as C_KM_CODE_T,");
		buf.append("             NVL(b.C_KM_CODE_P, NVL(substr(a.C_KM_CODE, 1, instr(a.C_KM_CODE, '.', -1) - 1), '[root]')) as C_KM_CODE_P_T,");
		// Debit and credit come from n_port_money here rather than N_Amount. The N_Way split is
		// the same: 1 goes to debit, -1 goes to credit.
		buf.append("             (case when a.N_Way = 1 then a.n_port_money else 0end) as N_A_DEB,");
		buf.append("             (case when a.N_Way = -1 then a.n_port_money else 0 end) as N_A_CRE,");
		// N_A_BAL is the item's stock total, repeated on each joined line. The outer SUM therefore
		// adds it once for every line that joins to it.
		buf.append("             (c.n_port_money) as N_A_BAL ");
		buf.append("          from T_D_AI_ACT_VAL a");
		buf.append("          join (select a.*, b.c_km_code_p from T_F_SC_CHECK_MAP a");
		buf.append("                join t_f_sc_km b on a.c_km_code_IN = b.c_km_code");
		buf.append("                where a.c_plan_code = ?  and a.c_km_code_ex = ?) b");
		buf.append("            on NVL(substr(a.C_KM_CODE, 1, instr(a.C_KM_CODE, '.', -1) - 1), '[root]') = NVL(substr(b.C_KM_CODE_IN, 1, instr(b.C_KM_CODE_IN, '.', -1) - 1), '[root]') ");
		// Stock rows whose c_year_month ends in '00' are left out before summing. A NULL
		// c_year_month is left out as well, since <> against NULL is not true.
		buf.append("          join (select c_port_code,c_dai_code,sum(n_port_money) as n_port_money,d_stock from t_d_ai_stock where substr(c_year_month,-2,2) <> '00' group by c_port_code,c_dai_code,d_stock) c ");
		// Stock rows are summed per item and joined by item code, so each voucher line pairs with
		// one stock total of that item on the date.
		buf.append("          on a.C_Dai_Code = c.c_Dai_Code ");
		buf.append("         where a.C_Port_Code = ? ");
		buf.append("         and a.N_CHECK_STATE = 1");
		buf.append("         and Length(LTrim(a.C_KM_CODE)) > 0 ");
		buf.append("         and a.D_Chk_Acc = to_date(?, 'yyyy-MM-dd') ");
		// The stock port and stock date are bound apart from the line's port and check date, so
		// the two can differ.
		buf.append("         and c.c_port_code = ? ");
		buf.append("         and c.d_stock = to_date(?, 'yyyy-MM-dd') ");
		// Lines that share code, C_DC_CODE and both derived parents fall into one group. Their
		// debit, credit and balance are added together.
		buf.append("    )group by c_km_code, c_dc_code, c_km_code_t, c_km_code_p, c_km_code_p_t ");
		return buf.toString();
	}
	
	public String getQuerySql(){
		StringBuffer buf = new StringBuffer();
		// Builds the tree for one plan and date. The first branch gives one summary row per
		// external code, and the second gives one detail row per stored result. Bind order: port
		// code, stock date, plan code, check date, then the same four again for the second branch.
		buf.append("      SELECT ' ' AS c_iden,AA.c_plan_code,AA.d_check,AA.c_port_code, ' ' AS c_km_code_in,' ' AS C_KM_NAME_IN,AA.c_km_code_ex,AA.C_KM_NAME_EX,AA.c_map_type,   ");
        // Summary rows add up the internal money columns over all results of the external code.
        // The external amounts are grouped on, not summed, so each distinct set of them makes its
        // own row.
        buf.append("      SUM(AA.n_money_in) as n_money_in,SUM(AA.n_money_in_J) as n_money_in_J,SUM(AA.n_money_in_D) as n_money_in_D,SUM(AA.n_debit_in) as n_debit_in,SUM(AA.n_credit_in) as n_credit_in,   ");
        buf.append("      AA.n_money_ex ,AA.n_debit_ex,AA.n_credit_ex,  ");
        buf.append("      AA.n_diff_debit,AA.n_diff_credit,AA.n_diff_money,  ");
        // A summary row reads 'same' only when all three summed internal amounts equal the stored
        // external ones, and 'differ' otherwise. A NULL on either side makes the test not true,
        // which gives 'differ'.
        buf.append("      case when SUM(AA.n_money_in)=n_money_ex and SUM(AA.n_debit_in)=n_debit_ex and SUM(AA.n_credit_in)=n_credit_ex then 'same' ELSE 'differ' end as c_dv_result, AA.NodeCode,'root' AS ParentCode    ");
        buf.append("      FROM (select a.c_iden,a.c_plan_code,a.d_check,a.c_port_code,a.c_km_code_in,F.C_KM_NAME AS C_KM_NAME_IN,a.c_km_code_ex,D.C_KM_NAME AS C_KM_NAME_EX,   ");
        buf.append("      a.c_map_type,a.n_money_in,H.n_money_in_J,H.n_money_in_D, a.n_debit_in,a.n_credit_in,a.n_money_ex,a.n_debit_ex,   ");
        buf.append("      a.n_credit_ex,a.n_diff_debit,a.n_diff_credit,a.n_diff_money,a.c_dv_result,   ");
        // NodeCode is the external code here, while ParentCode is overridden to the literal 'root'
        // in the outer select, so these rows sit at the top of the tree.
        buf.append("      a.c_km_code_ex  as NodeCode,a.c_km_code_ex  as ParentCode  from T_F_SC_CHECK_RESULT a    ");
        buf.append("      LEFT JOIN T_F_SC_KM_EX D ON A.C_KM_CODE_EX = D.C_KM_CODE    ");
        // This name lookup uses the parent of C_KM_CODE_IN without NVL. A code with no '.' gives
        // NULL, matches no row, and keeps a NULL name through the LEFT JOIN.
        buf.append("      LEFT JOIN T_F_SC_KM F ON SUBSTR(A.C_KM_CODE_IN, 1, INSTR(A.C_KM_CODE_IN,'.',-1)-1) = F.C_KM_CODE    ");
        buf.append("      LEFT JOIN (  SELECT M.C_KM_CODE_T,   ");
        buf.append("      SUM(M.N_PORT_MONEY) AS N_PORT_MONEY,   ");
        // Stock money is signed by the item's N_FUND_WAY and split by the parent code's
        // C_DV_JD_WAY. Example: money 100, fund way -1, way 'JD_J' adds -100 to n_money_in_J and 0
        // to n_money_in_D.
        buf.append("      SUM(CASE WHEN KM.C_DV_JD_WAY = 'JD_J' THEN M.N_PORT_MONEY*ITEM.N_FUND_WAY ELSE 0 END ) AS n_money_in_J,    ");
        buf.append("      SUM(CASE WHEN KM.C_DV_JD_WAY = 'JD_D' THEN M.N_PORT_MONEY*ITEM.N_FUND_WAY ELSE 0 END ) AS n_money_in_D   ");
        buf.append("      FROM T_D_AI_STOCK M  LEFT JOIN T_F_SC_KM KM ON SUBSTR(M.C_KM_CODE, 1, INSTR(M.C_KM_CODE,'.',-1)-1) = KM.C_KM_CODE   ");
        buf.append("      LEFT JOIN T_S_DAI_ITEM ITEM  ON M.C_DAI_CODE =  ITEM.C_DAI_CODE   ");
        // Keeps stock rows for the bound port and stock date whose c_year_month does not end in
        // '00'.
        buf.append("      WHERE substr(M.c_year_month,-2,2) <> '00' and M.C_PORT_CODE = ? AND M.D_STOCK = to_date(?, 'yyyy-MM-dd')   ");
        // One H row per C_KM_CODE_T. Several of them can share a parent and so join the same
        // result row.
        buf.append("      GROUP BY  M.C_KM_CODE_T ORDER BY M.C_KM_CODE_T ) H   ");
        // H joins a result by parent code on both sides, with '[root]' standing in for codes
        // without a '.'.
        buf.append("      ON NVL(substr(H.C_KM_CODE_T, 1, instr(H.C_KM_CODE_T, '.', -1) - 1), '[root]') =   ");
        buf.append("      NVL(substr(A.C_KM_CODE_IN, 1, instr(A.C_KM_CODE_IN, '.', -1) - 1), '[root]')   ");
        buf.append("      where a.c_plan_code = ?   and a.d_check = to_date(?,'yyyy-MM-dd')    ");
        // The grouping includes every stored external amount and c_dv_result, so results that
        // differ in any of these under one external code give separate summary rows.
        buf.append("      ) AA GROUP BY AA.c_plan_code,AA.d_check,AA.c_port_code,AA.c_km_code_ex,AA.C_KM_NAME_EX,AA.c_map_type,   ");
        buf.append("      AA.n_money_ex ,AA.n_debit_ex,AA.n_credit_ex,AA.n_diff_debit,AA.n_diff_credit,AA.n_diff_money,AA.c_dv_result,AA.NodeCode   ");
        // UNION ALL keeps both row sets as they are. The second branch must list its columns in
        // the same order and types as the first.
        buf.append("       union all     ");
        buf.append("      select a.c_iden,a.c_plan_code,a.d_check,a.c_port_code,a.c_km_code_in,F.C_KM_NAME AS C_KM_NAME_IN,a.c_km_code_ex,D.C_KM_NAME AS C_KM_NAME_EX,   ");
        buf.append("      a.c_map_type,a.n_money_in,H.n_money_in_J,H.n_money_in_D, a.n_debit_in,a.n_credit_in,a.n_money_ex,a.n_debit_ex,   ");
        buf.append("      a.n_credit_ex,a.n_diff_debit,a.n_diff_credit,a.n_diff_money,a.c_dv_result,   ");
        // Detail rows have the internal code as NodeCode and the external code as ParentCode,
        // which puts them under their summary row.
        buf.append("      a.c_km_code_in  as NodeCode,a.c_km_code_ex  as ParentCode  from T_F_SC_CHECK_RESULT a   ");
        buf.append("      LEFT JOIN T_F_SC_KM_EX D ON A.C_KM_CODE_EX = D.C_KM_CODE   ");
        buf.append("      LEFT JOIN T_F_SC_KM F ON SUBSTR(A.C_KM_CODE_IN, 1, INSTR(A.C_KM_CODE_IN,'.',-1)-1) = F.C_KM_CODE   ");
        buf.append("      LEFT JOIN (  SELECT M.C_KM_CODE_T,   ");
        buf.append("      SUM(M.N_PORT_MONEY) AS N_PORT_MONEY,   ");
        buf.append("      SUM(CASE WHEN KM.C_DV_JD_WAY = 'JD_J' THEN M.N_PORT_MONEY*ITEM.N_FUND_WAY ELSE 0 END ) AS n_money_in_J,   ");
        buf.append("      SUM(CASE WHEN KM.C_DV_JD_WAY = 'JD_D' THEN M.N_PORT_MONEY*ITEM.N_FUND_WAY ELSE 0 END ) AS n_money_in_D   ");
        buf.append("      FROM T_D_AI_STOCK M  LEFT JOIN T_F_SC_KM KM ON SUBSTR(M.C_KM_CODE, 1, INSTR(M.C_KM_CODE,'.',-1)-1) = KM.C_KM_CODE   ");
        buf.append("      LEFT JOIN T_S_DAI_ITEM ITEM  ON M.C_DAI_CODE =  ITEM.C_DAI_CODE   ");
        buf.append("      WHERE substr(M.c_year_month,-2,2) <> '00' and M.C_PORT_CODE = ? AND M.D_STOCK = to_date(?, 'yyyy-MM-dd')   ");
        buf.append("      GROUP BY  M.C_KM_CODE_T ORDER BY M.C_KM_CODE_T ) H   ");
        buf.append("      ON NVL(substr(H.C_KM_CODE_T, 1, instr(H.C_KM_CODE_T, '.', -1) - 1), '[root]') =   ");
        buf.append("      NVL(substr(A.C_KM_CODE_IN, 1, instr(A.C_KM_CODE_IN, '.', -1) - 1), '[root]')   ");
        buf.append("      where a.c_plan_code = ?   and a.d_check = to_date(?,'yyyy-MM-dd')   ");		
		return buf.toString();
	}
	
	public String delDbKmResSql(){
		StringBuffer buf = new StringBuffer();
		// Removes every stored result of one plan on one check date. Bind order: plan code, date
		// string.
		buf.append("delete T_F_SC_CHECK_RESULT A where A.C_PLAN_CODE = ?  and a.d_check = to_date(?,'yyyy-MM-dd') "); 
		return buf.toString();
	}
	
	
	public String delBeforeCheckResultSql(){
		StringBuffer buf = new StringBuffer();
		// Removes only confirmation rows with N_CHECK_STATE 0 for the plan and date. Rows in any
		// other state stay. Bind order: plan code, date.
		buf.append("    DELETE  T_F_SC_CHECK_AFFIRM AFFIRM   ");
		buf.append("     WHERE AFFIRM.C_PLAN_CODE = ?   ");
		buf.append("    AND AFFIRM.D_AFFIRM = TO_DATE(?, 'yyyy-MM-dd')   ");
		buf.append("    AND AFFIRM.N_CHECK_STATE = 0   ");		
		return buf.toString();
	}
	
	//按条件汇总各外部科目的核对结果
	public String getSumKmSql(List<String> paraNameList)  throws Exception{
        // Builds one row per plan, port, external code and check date from the stored results. The
        // setWhereSql filter goes into HAVING on the inner grouping, so the caller binds values in
        // paraNameList order.
        StringBuffer buf = new StringBuffer();
        StringBuffer valueFieldbuf = new StringBuffer();
            buf.append(" select ' ' as c_iden,                                                                 ");
			buf.append("        c.C_PLAN_CODE,                                                                 ");
			buf.append("        c.D_CHECK,                                                                     ");
			buf.append("        c.C_PORT_CODE,                                                                 ");
			buf.append("        c.C_KM_CODE_IN,' ' AS C_KM_NAME_IN,                                                                ");
			buf.append("        c.C_KM_CODE_EX,' ' AS C_KM_NAME_EX,                                                                ");
			buf.append("        c.C_MAP_TYPE,                                                                  ");
			// The one summed internal amount is copied into both N_MONEY_IN_J and N_MONEY_IN_D, so
			// the row has the same columns as the other tree queries.
			buf.append("        c.N_MONEY_IN,c.N_MONEY_IN AS N_MONEY_IN_J,c.N_MONEY_IN AS N_MONEY_IN_D,                                                                 ");
			buf.append("        c.N_DEBIT_IN,                                                                  ");
			buf.append("        c.N_CREDIT_IN,                                                                 ");
			buf.append("        c.N_MONEY_EX,                                                                  ");
			buf.append("        c.N_DEBIT_EX,                                                                  ");
			buf.append("        c.N_CREDIT_EX,                                                                 ");
			buf.append("        c.N_DIFF_DEBIT,                                                                ");
			buf.append("        c.N_DIFF_MONEY,                                                                ");
			buf.append("        c.N_DIFF_CREDIT,                                                               ");
			buf.append("        case                                                                           ");
			// 'same' needs all three differences to be zero. Because each difference passes
			// through nvl, a NULL on either side counts as zero difference.
			buf.append("          when N_DIFF_MONEY = 0 and N_DIFF_DEBIT = 0 and N_DIFF_CREDIT = 0 then        ");
			buf.append("           'same'                                                                      ");
			buf.append("          else                                                                         ");
			buf.append("           'differ'                                                                    ");
			buf.append("        end as C_DV_RESULT,                                                            ");
			buf.append("        c.c_km_code_ex as NodeCode,                                                    ");
			// Each row is a top-level node under '[root]', with its external code as NodeCode.
			buf.append("        '[root]' as ParentCode                                                         ");
			buf.append("   from (select b.*,                                                                   ");
			buf.append("                ' ' as C_KM_CODE_IN,                                                   ");
			buf.append("                ' ' as C_MAP_TYPE,                                                     ");
			// Example: summed n_money_in 150 against n_money_ex 100 gives N_DIFF_MONEY 50. If
			// either side is NULL, the subtraction is NULL and nvl turns it into 0.
			buf.append("                abs(nvl(b.n_money_in - b.n_money_ex, 0)) as N_DIFF_MONEY,              ");
			buf.append("                abs(nvl(b.n_debit_in - b.n_debit_ex, 0)) as N_DIFF_DEBIT,              ");
			buf.append("                abs(nvl(b.n_credit_in - b.n_credit_ex, 0)) as N_DIFF_CREDIT            ");
			buf.append("           from (select a.c_plan_code,                                                 ");
			buf.append("                        a.c_km_code_ex,                                                ");
			buf.append("                        a.c_port_code,                                                 ");
			buf.append("                        a.d_check,                                                     ");
			buf.append("                        sum(a.n_money_in) as n_money_in,                               ");
			buf.append("                        sum(a.n_debit_in) as n_debit_in,                               ");
			buf.append("                        sum(a.n_credit_in) as n_credit_in,                             ");
			// min picks one external amount per group instead of adding the copies stored on each
			// result row.
			buf.append("                        min(a.n_money_ex) as n_money_ex,                               ");
			buf.append("                        min(a.n_debit_ex) as n_debit_ex,                               ");
			buf.append("                        min(a.n_credit_ex) as n_credit_ex                              ");
			buf.append("                   from T_F_SC_CHECK_RESULT a                                          ");
			buf.append("                  group by a.c_plan_code,                                              ");
			buf.append("                           a.c_port_code,                                              ");
			buf.append("                           a.c_km_code_ex,                                             ");
			buf.append("                           a.d_check                                                   ");
        try {
        	// HAVING works here because C_PLAN_CODE, D_CHECK and C_KM_CODE_EX, the columns the
        	// predicates use, are all grouping columns of the alias a.
        	setWhereSql(valueFieldbuf, paraNameList);
			if(valueFieldbuf.length() > 0){
 				buf.append(" having ").append(valueFieldbuf); 
 			}
 			// Closes the two derived tables b and c after the optional HAVING. The returned string
 			// is built before the finally block clears the buffers.
 			buf.append("   ) b) c  ");  
 			return buf.toString();
		} catch (Exception ex) {
			throw ex;
		} finally {
			StringUtil.clearStringBuffer(buf);
			StringUtil.clearStringBuffer(valueFieldbuf);
		}  
	}
	
	public String getMergeDataListSql(){
		StringBuffer buf = new StringBuffer();
		// Returns each external code mapped under the plan once, aliased kmCodeEX. The plan code
		// is the single bind value.
		buf.append("select distinct t.c_km_code_ex as kmCodeEX from t_f_sc_check_map t where t.c_plan_code = ? ");
		return buf.toString();
	}
	
	public String getAllKMSql(){
        StringBuffer buf = new StringBuffer();
        // For one plan and external code, gives per internal code the counted debit and credit
        // from T_D_AI_ACT_VAL and the signed stock money. Bind order: plan code, external code,
        // port code, check date, port code, stock date.
        buf.append("    SELECT G.C_KM_CODE_IN, NVL(G.N_A_DEB,0) N_A_DEB, NVL(G.N_A_CRE,0) N_A_CRE, NVL(sum(H.N_PORT_MONEY),0) AS N_PORT_MONEY_IN ");
        buf.append("    FROM(SELECT F.C_KM_CODE_IN,SUM(F.N_A_DEB) AS N_A_DEB,SUM(F.N_A_CRE) AS N_A_CRE ");
        buf.append("    FROM (SELECT C.C_KM_CODE_IN, ");
        // C_DV_TJFX picks which side counts: 'JD_JF' counts debit lines only, 'JD_DF' credit lines
        // only, and 'JD_JDSF' both. Example: N_Way 1, money 300 under 'JD_DF' adds 0 to both.
        buf.append("    (case when (C.C_DV_TJFX = 'JD_JF' OR C.C_DV_TJFX = 'JD_JDSF') AND E.N_Way = 1 then E.N_PORT_MONEY else 0end) as N_A_DEB, ");
        buf.append("    (case when (C.C_DV_TJFX = 'JD_DF' OR C.C_DV_TJFX = 'JD_JDSF') AND E.N_Way = -1 then E.N_PORT_MONEY else 0end) as N_A_CRE ");
        buf.append("    FROM(select A.C_KM_CODE_IN,A.C_CODE_TCX,A.C_DV_TJFX, B.C_KM_CODE_P ");
        buf.append("    from T_F_SC_CHECK_MAP A ");
        buf.append("    join T_F_SC_KM B on A.C_KM_CODE_IN = B.C_KM_CODE ");
        buf.append("    where A.C_PLAN_CODE = ? ");
        buf.append("    and A.c_km_code_ex = ?) C ");
        buf.append("    LEFT JOIN (SELECT * FROM T_D_AI_ACT_VAL D ");
        buf.append("    WHERE D.C_PORT_CODE = ? ");
        buf.append("    AND D.D_CHK_ACC =to_date(?, 'yyyy-MM-dd') ");
        buf.append("    AND D.N_CHECK_STATE = 1 ");
        buf.append("    AND Length(LTrim(D.C_KM_CODE)) > 0) E ");
        buf.append("    ON NVL(substr(E.C_KM_CODE,1,instr(E.C_KM_CODE, '.', -1) - 1), '[root]') = ");
        buf.append("    NVL(substr(C.C_KM_CODE_IN, 1, instr(C.C_KM_CODE_IN, '.', -1) - 1), '[root]') ");
        // Lines whose C_DT_CODE is in the list f_Str2List returns for the mapping's C_CODE_TCX do
        // not join. A blank or NULL C_CODE_TCX is first replaced by 'a', since trim of blanks is
        // NULL in Oracle and decode matches NULL to NULL. A line with a NULL C_DT_CODE never
        // passes NOT IN.
        buf.append("    AND E.C_DT_CODE not in (Select * From Table(f_Str2List(decode(trim(C.C_CODE_TCX),NULL ,'a','','a',trim(C.C_CODE_TCX))))) ");
        buf.append("    ) F ");
        buf.append("    GROUP BY F.C_KM_CODE_IN ");
        buf.append("    ) G ");
        // Stock money is signed by the item's N_FUND_WAY. When the item row is missing, the
        // product is NULL and SUM skips it.
        buf.append("    LEFT JOIN (SELECT M.N_PORT_MONEY*ITEM.N_FUND_WAY AS N_PORT_MONEY,M.C_KM_CODE FROM T_D_AI_STOCK M ");
        buf.append("    LEFT JOIN T_S_DAI_ITEM ITEM  ON M.C_DAI_CODE =  ITEM.C_DAI_CODE ");
        buf.append("    WHERE substr(M.c_year_month,-2,2) <> '00' and M.C_PORT_CODE = ? ");
        buf.append("    AND M.D_STOCK = to_date(?, 'yyyy-MM-dd') ");
        buf.append("    ) H ");
        buf.append("    ON NVL(substr(H.C_KM_CODE, 1, instr(H.C_KM_CODE, '.', -1) - 1),'[root]') =  ");
        buf.append("    NVL(substr(G.C_KM_CODE_IN, 1, instr(G.C_KM_CODE_IN, '.', -1) - 1), '[root]') ");
        // N_A_DEB and N_A_CRE are grouping columns, so each internal code keeps its G totals while
        // its matching stock rows are summed. NVL turns a code with no stock into 0.
        buf.append("    GROUP BY G.C_KM_CODE_IN, G.N_A_DEB ,G.N_A_CRE ");


        return buf.toString();
		
	}
	
	public String getMergeMoneySql(){
        StringBuffer buf = new StringBuffer();
        // Gives one total row per external code, adding the act-value part of getAllKMSql to a
        // trade-based part. Bind order: plan, external code, port, check date, port, stock date,
        // then four trade dates, plan, external code, port, trade date.
        buf.append("    SELECT AA.C_KM_CODE_EX, SUM(N_A_DEB) AS N_A_DEB, SUM(N_A_CRE) AS N_A_CRE, SUM(N_PORT_MONEY_IN) AS N_PORT_MONEY_IN  ");
        buf.append("    FROM (SELECT G.C_KM_CODE_EX,  G.C_KM_CODE_IN,  NVL(G.N_A_DEB, 0) N_A_DEB, NVL(G.N_A_CRE, 0) N_A_CRE,  ");
        buf.append("    NVL(SUM(H.N_PORT_MONEY), 0) AS N_PORT_MONEY_IN  ");
        buf.append("    FROM (SELECT F.C_KM_CODE_EX, F.C_KM_CODE_IN, SUM(F.N_A_DEB) AS N_A_DEB, SUM(F.N_A_CRE) AS N_A_CRE  ");
        buf.append("    FROM (SELECT E.C_DT_CODE,C.C_CODE_TCX, C.C_KM_CODE_EX, C.C_KM_CODE_IN,  ");
        buf.append("    (case when (C.C_DV_TJFX = 'JD_JF' OR C.C_DV_TJFX = 'JD_JDSF') AND E.N_Way = 1 then E.N_PORT_MONEY else 0end) as N_A_DEB,  ");
        buf.append("    (case when (C.C_DV_TJFX = 'JD_DF' OR C.C_DV_TJFX = 'JD_JDSF') AND E.N_Way = -1 then E.N_PORT_MONEY else 0end) as N_A_CRE  ");
        buf.append("    FROM (select A.C_KM_CODE_EX, A.C_KM_CODE_IN, A.C_DV_TJFX, A.C_CODE_TCX, B.C_KM_CODE_P  ");
        buf.append("    from T_F_SC_CHECK_MAP A join T_F_SC_KM B on A.C_KM_CODE_IN = B.C_KM_CODE  ");
        buf.append("    where A.C_PLAN_CODE = ? and A.c_km_code_ex = ?) C  ");
        buf.append("    LEFT JOIN (SELECT *  FROM T_D_AI_ACT_VAL D WHERE D.C_PORT_CODE = ?  ");
        buf.append("    AND D.D_CHK_ACC = to_date(?, 'yyyy-MM-dd')  ");
        buf.append("    AND D.N_CHECK_STATE = 1 AND Length(LTrim(D.C_KM_CODE)) > 0) E  ");
        buf.append("    ON NVL(substr(E.C_KM_CODE,1, instr(E.C_KM_CODE, '.', -1) - 1), '[root]') =  ");
        buf.append("    NVL(substr(C.C_KM_CODE_IN,  1, instr(C.C_KM_CODE_IN, '.', -1) - 1), '[root]')  ");
        buf.append("    AND E.C_DT_CODE not in (Select * From Table(f_Str2List(decode(trim(C.C_CODE_TCX),NULL ,'a','','a',trim(C.C_CODE_TCX))))) ) F  ");
        buf.append("    GROUP BY F.C_KM_CODE_EX, F.C_KM_CODE_IN) G  ");
        // Unlike getAllKMSql, stock money here is taken as stored, with no N_FUND_WAY sign.
        buf.append("    LEFT JOIN (SELECT * FROM T_D_AI_STOCK M WHERE substr(M.c_year_month,-2,2) <> '00' and M.C_PORT_CODE = ? AND M.D_STOCK = to_date(?, 'yyyy-MM-dd')) H  ");
        buf.append("    ON NVL(substr(H.C_KM_CODE, 1, instr(H.C_KM_CODE, '.', -1) - 1), '[root]') = NVL(substr(G.C_KM_CODE_IN, 1, instr(G.C_KM_CODE_IN, '.', -1) - 1), '[root]')  ");
        buf.append("    GROUP BY G.C_KM_CODE_EX, G.C_KM_CODE_IN, G.N_A_DEB, G.N_A_CRE");
        // The trade part covers only mappings of the internal codes '3001.11' and '3001.12' whose
        // N_CHECK_STATE is 1.
        buf.append("    UNION ALL  ");
        buf.append("    SELECT MP3.C_KM_CODE_EX,MP3.C_KM_CODE_IN,  ");
        buf.append("    N_A_DEB,N_A_CRE, N_PORT_MONEY AS N_PORT_MONEY_IN  ");
        buf.append("    FROM(SELECT MP2.C_KM_CODE_EX,MP2.C_KM_CODE_IN,MP2.C_SEC_VAR_CODE,MP2.C_SEC_VAR_NAME,  ");
        buf.append("    SUM(CASE WHEN N.D_TRADE = to_date(?, 'yyyy-MM-dd') AND N.D_SETT_FACT <> N.D_TRADE THEN N.N_TD_MONEY END) AS N_A_DEB,  ");
        buf.append("    SUM(CASE WHEN N.D_TRADE = to_date(?, 'yyyy-MM-dd') AND N.D_SETT_FACT <> N.D_TRADE THEN N.N_TD_MONEY END ) AS N_A_CRE,  ");
        // A trade counts in N_PORT_MONEY when it is dated on or before the date and settles after
        // the second date. Example: with both dates bound to the check date, a trade on that date
        // settling the next day counts.
        buf.append("    SUM(CASE WHEN N.D_TRADE <= to_date(?, 'yyyy-MM-dd') AND N.D_SETT_FACT > to_date(?, 'yyyy-MM-dd') THEN N.N_TD_MONEY END) AS N_PORT_MONEY  ");
        buf.append("    FROM (SELECT MP.C_KM_CODE_EX,MP.C_KM_CODE_IN,  ");
        // Each of the two internal codes maps to a fixed code, which is matched against
        // VR.C_DA_CODE_P to find its C_SEC_VAR_CODE values.
        buf.append("    CASE WHEN MP.C_KM_CODE_IN = '3001.11' THEN 'ZQ' WHEN MP.C_KM_CODE_IN = '3001.12' THEN 'LC' END  AS C_SEC_VAR_CODE ,  ");
        buf.append("    CASE WHEN MP.C_KM_CODE_IN = '3001.11' THEN '证券清算款非T+1_债券' WHEN MP.C_KM_CODE_IN = '3001.12' THEN '证券清算款非T+1_理财' END  AS C_SEC_VAR_NAME  ");
        buf.append("    FROM T_F_SC_CHECK_MAP MP WHERE MP.C_KM_CODE_IN IN('3001.11','3001.12') AND MP.N_CHECK_STATE = 1 AND MP.C_PLAN_CODE = ?  AND MP.C_KM_CODE_EX = ?");
        buf.append("    ) MP2  ");
        buf.append("    LEFT JOIN T_S_DA_SEC_VAR VR ON VR.C_DA_CODE_P = MP2.C_SEC_VAR_CODE  ");
        buf.append("    LEFT JOIN T_D_AC_TRADE_EN N ON VR.C_SEC_VAR_CODE = N.C_SEC_VAR_CODE  ");
        // Port and trade date are tested in WHERE on the outer-joined N, so mapping rows that have
        // no trade on that date drop out instead of staying with NULL sums.
        buf.append("    WHERE N.C_PORT_CODE = ? AND N.D_TRADE = to_date(?, 'yyyy-MM-dd')  ");
        buf.append("    GROUP BY MP2.C_KM_CODE_EX,MP2.C_KM_CODE_IN,MP2.C_SEC_VAR_CODE,MP2.C_SEC_VAR_NAME)MP3  ");
        buf.append("    LEFT JOIN T_F_SC_KM_EX FF ON FF.C_KM_CODE = MP3.C_KM_CODE_EX  ");
        buf.append("    ORDER BY C_KM_CODE_EX,C_KM_CODE_IN  ");
        // Adds up the act-value rows and trade rows of each external code into one row, whatever
        // their internal codes.
        buf.append(" ) AA     GROUP BY AA.C_KM_CODE_EX  ");
        return buf.toString();
	}
	
	public String getMergeMoneySqlToShow(){
        StringBuffer buf = new StringBuffer();
        // Builds the display tree for all external codes of a plan from three branches: summary
        // rows per external code, detail rows per internal code, and trade rows. Bind order: plan,
        // port, check date, port, stock date; the same five again; then four trade dates, plan,
        // port.
        buf.append("    SELECT GG.C_KM_CODE_EX,DD.C_KM_NAME AS C_KM_NAME_EX,'' AS C_KM_CODE_IN,'' AS C_KM_NAME_IN,SUM(N_DEBIT_IN) AS N_DEBIT_IN,SUM(N_CREDIT_IN) AS N_CREDIT_IN,SUM(N_MONEY_IN) AS N_MONEY_IN,SUM(N_MONEY_IN_J) AS N_MONEY_IN_J,SUM(N_MONEY_IN_D) AS N_MONEY_IN_D, ");
        buf.append("    N_DEBIT_EX,N_CREDIT_EX,N_MONEY_EX,N_DIFF_DEBIT,N_DIFF_CREDIT, ");
        buf.append("    N_DIFF_MONEY,C_DV_RESULT,C_MAP_TYPE,C_PORT_CODE,GG.C_PLAN_CODE, ");
        buf.append("    '[root]' AS ParentCode,C_KM_CODE_EX AS NodeCode, D_CHECK,GG.C_IDEN ");
        buf.append("    FROM(SELECT G.C_KM_CODE_EX,G.C_KM_CODE_IN,NVL(G.N_A_DEB, 0) N_DEBIT_IN,NVL(G.N_A_CRE, 0) N_CREDIT_IN, ");
        buf.append("    NVL(SUM( H.N_PORT_MONEY ),0) AS N_MONEY_IN, ");
        // J and D are split by the C_DV_JD_WAY of the internal code's parent. A parent missing
        // from T_F_SC_KM adds to neither and NVL gives 0.
        buf.append("    NVL(SUM(CASE WHEN FF.C_DV_JD_WAY = 'JD_J' THEN H.N_PORT_MONEY  ELSE 0 END),  0) AS N_MONEY_IN_J, ");
        buf.append("    NVL(SUM(CASE WHEN FF.C_DV_JD_WAY = 'JD_D' THEN H.N_PORT_MONEY  ELSE 0 END),  0) AS N_MONEY_IN_D, ");
        buf.append("    0 AS N_DEBIT_EX,0 AS N_CREDIT_EX,0 AS N_MONEY_EX,0 AS N_DIFF_DEBIT,0 AS N_DIFF_CREDIT, ");
        buf.append("    0 AS N_DIFF_MONEY,' ' AS C_DV_RESULT,' ' AS C_MAP_TYPE,' ' AS C_PORT_CODE,' ' AS C_PLAN_CODE, ");
        buf.append("    G.C_KM_CODE_EX AS ParentCode,G.C_KM_CODE_IN AS NodeCode, ");
        buf.append("    ' ' AS D_CHECK,' ' AS C_IDEN ");
        buf.append("    FROM (SELECT F.C_KM_CODE_EX, F.C_KM_CODE_IN, SUM(F.N_A_DEB) AS N_A_DEB, SUM(F.N_A_CRE) AS N_A_CRE ");
        buf.append("    FROM (SELECT E.C_DT_CODE,  C.C_CODE_TCX, C.C_KM_CODE_EX, C.C_KM_CODE_IN, ");
        buf.append("    (case when(C.C_DV_TJFX = 'JD_JF' OR   C.C_DV_TJFX = 'JD_JDSF') AND E.N_Way = 1 then E.N_PORT_MONEY else 0end) as N_A_DEB, ");
        buf.append("    (case when(C.C_DV_TJFX = 'JD_DF' OR   C.C_DV_TJFX = 'JD_JDSF') AND E.N_Way = -1 then E.N_PORT_MONEY else 0end) as N_A_CRE ");
        buf.append("    FROM (select A.C_KM_CODE_EX,A.C_KM_CODE_IN,A.C_DV_TJFX,A.C_CODE_TCX,B.C_KM_CODE_P ");
        buf.append("    from T_F_SC_CHECK_MAP A join T_F_SC_KM B on A.C_KM_CODE_IN = B.C_KM_CODE ");
        // Only the plan is bound here, so every external code mapped under the plan is covered,
        // unlike getMergeMoneySql.
        buf.append("    where A.C_PLAN_CODE = ? ) C ");
        buf.append("    LEFT JOIN (SELECT * FROM T_D_AI_ACT_VAL D  ");
        buf.append("    WHERE   D.C_PORT_CODE = ? AND  D.D_CHK_ACC =to_date(?, 'yyyy-MM-dd') ");
        buf.append("    AND D.N_CHECK_STATE = 1 AND Length(LTrim(D.C_KM_CODE)) > 0) E ");
        buf.append("    ON NVL(substr(E.C_KM_CODE, 1, instr(E.C_KM_CODE, '.', -1) - 1), '[root]') = ");
        buf.append("    NVL(substr(C.C_KM_CODE_IN, 1, instr(C.C_KM_CODE_IN, '.', -1) - 1), '[root]') ");
        buf.append("    AND E.C_DT_CODE not in (Select * From Table(f_Str2List(decode(trim(C.C_CODE_TCX),  NULL, 'a',  '', 'a',  trim(C.C_CODE_TCX)))))) F ");
        buf.append("    GROUP BY F.C_KM_CODE_EX, F.C_KM_CODE_IN) G ");
        buf.append("    LEFT JOIN (SELECT * FROM T_D_AI_STOCK M   WHERE  ");
        buf.append("    substr(M.c_year_month,-2,2) <> '00' and M.C_PORT_CODE = ? AND ");
        buf.append("    M.D_STOCK = to_date(?, 'yyyy-MM-dd')) H ");
        buf.append("    ON NVL(substr(H.C_KM_CODE, 1, instr(H.C_KM_CODE, '.', -1) - 1), ");
        buf.append("    '[root]') = NVL(substr(G.C_KM_CODE_IN,   1,    instr(G.C_KM_CODE_IN, '.', -1) - 1),   '[root]') ");
        buf.append("    LEFT JOIN T_F_SC_KM FF ON SUBSTR(G.C_KM_CODE_IN, 1, INSTR(G.C_KM_CODE_IN,'.',-1)-1) = FF.C_KM_CODE ");
        buf.append("    GROUP BY G.C_KM_CODE_EX, G.C_KM_CODE_IN, G.N_A_DEB, G.N_A_CRE )GG  ");
        buf.append("    LEFT JOIN T_F_SC_KM_EX DD ON GG.C_KM_CODE_EX = DD.C_KM_CODE  ");
        buf.append("    GROUP BY GG.C_KM_CODE_EX,DD.C_KM_NAME,N_DEBIT_EX,N_CREDIT_EX,N_MONEY_EX,N_DIFF_DEBIT,N_DIFF_CREDIT,N_DIFF_MONEY,C_DV_RESULT,C_MAP_TYPE,C_PORT_CODE,GG.C_PLAN_CODE,D_CHECK,GG.C_IDEN ");
        // The detail branch repeats the summary's inner query but keeps one row per external and
        // internal code. Its ParentCode is the external code and its NodeCode the internal code.
        buf.append("    union all ");
        buf.append("    SELECT G.C_KM_CODE_EX,DD.C_KM_NAME AS C_KM_NAME_EX,G.C_KM_CODE_IN,FF.C_KM_NAME AS C_KM_NAME_IN,NVL(G.N_A_DEB, 0) N_DEBIT_IN,NVL(G.N_A_CRE, 0) N_CREDIT_IN, ");
        buf.append("           NVL(SUM(H.N_PORT_MONEY),0) AS N_MONEY_IN, ");
        buf.append("           NVL(SUM(CASE WHEN FF.C_DV_JD_WAY = 'JD_J' THEN H.N_PORT_MONEY  ELSE 0 END),  0) AS N_MONEY_IN_J, ");
        buf.append("           NVL(SUM(CASE WHEN FF.C_DV_JD_WAY = 'JD_D' THEN H.N_PORT_MONEY  ELSE 0 END),  0) AS N_MONEY_IN_D, ");
        buf.append("    0 AS N_DEBIT_EX,0 AS N_CREDIT_EX,0 AS N_MONEY_EX,0 AS N_DIFF_DEBIT,0 AS N_DIFF_CREDIT, ");
        buf.append("    0 AS N_DIFF_MONEY,' ' AS C_DV_RESULT,' ' AS C_MAP_TYPE,' ' AS C_PORT_CODE,' ' AS C_PLAN_CODE, ");
        buf.append("    G.C_KM_CODE_EX AS ParentCode,G.C_KM_CODE_IN AS NodeCode, ");
        buf.append("    ' ' AS D_CHECK,' ' AS C_IDEN ");
        buf.append("    FROM (SELECT F.C_KM_CODE_EX, F.C_KM_CODE_IN, SUM(F.N_A_DEB) AS N_A_DEB, SUM(F.N_A_CRE) AS N_A_CRE  ");
        buf.append("    FROM (SELECT E.C_DT_CODE,  C.C_CODE_TCX, C.C_KM_CODE_EX, C.C_KM_CODE_IN,  ");
        buf.append("    (case when(C.C_DV_TJFX = 'JD_JF' OR   C.C_DV_TJFX = 'JD_JDSF') AND E.N_Way = 1 then E.N_PORT_MONEY else 0end) as N_A_DEB,  ");
        buf.append("    (case when(C.C_DV_TJFX = 'JD_DF' OR   C.C_DV_TJFX = 'JD_JDSF') AND E.N_Way = -1 then E.N_PORT_MONEY else 0end) as N_A_CRE  ");
        buf.append("    FROM (select A.C_KM_CODE_EX,  ");
        buf.append("    A.C_KM_CODE_IN,  ");
        buf.append("    A.C_DV_TJFX,  ");
        buf.append("    A.C_CODE_TCX,  ");
        buf.append("    B.C_KM_CODE_P  ");
        buf.append("    from T_F_SC_CHECK_MAP A  ");
        buf.append("    join T_F_SC_KM B  ");
        buf.append("    on A.C_KM_CODE_IN = B.C_KM_CODE  ");
        buf.append("    where A.C_PLAN_CODE = ?  ");
        buf.append("    ) C  ");
        buf.append("    LEFT JOIN (SELECT * FROM T_D_AI_ACT_VAL D   ");
        buf.append("    WHERE   D.C_PORT_CODE = ? AND  D.D_CHK_ACC =to_date(?, 'yyyy-MM-dd')  ");
        buf.append("    AND D.N_CHECK_STATE = 1 AND Length(LTrim(D.C_KM_CODE)) > 0) E  ");
        buf.append("    ON NVL(substr(E.C_KM_CODE, 1, instr(E.C_KM_CODE, '.', -1) - 1), '[root]') =  ");
        buf.append("    NVL(substr(C.C_KM_CODE_IN, 1, instr(C.C_KM_CODE_IN, '.', -1) - 1), '[root]')  ");
        buf.append("    AND E.C_DT_CODE not in (Select * From Table(f_Str2List(decode(trim(C.C_CODE_TCX),  NULL, 'a',  '', 'a',  trim(C.C_CODE_TCX)))))) F  ");
        buf.append("              GROUP BY F.C_KM_CODE_EX, F.C_KM_CODE_IN) G  ");
        buf.append("    LEFT JOIN (SELECT * FROM T_D_AI_STOCK M   WHERE  ");
        buf.append("    substr(M.c_year_month,-2,2) <> '00' and M.C_PORT_CODE = ? AND  M.D_STOCK = to_date(?, 'yyyy-MM-dd')) H  ");
        buf.append("    ON NVL(substr(H.C_KM_CODE, 1, instr(H.C_KM_CODE, '.', -1) - 1),  ");
        buf.append("    '[root]') = NVL(substr(G.C_KM_CODE_IN,   1,    instr(G.C_KM_CODE_IN, '.', -1) - 1),   '[root]')  ");
        buf.append("    LEFT JOIN T_F_SC_KM_EX DD ON G.C_KM_CODE_EX = DD.C_KM_CODE  ");
        buf.append("    LEFT JOIN T_F_SC_KM FF ON SUBSTR(G.C_KM_CODE_IN, 1, INSTR(G.C_KM_CODE_IN,'.',-1)-1) = FF.C_KM_CODE ");
        buf.append("    GROUP BY G.C_KM_CODE_EX,DD.C_KM_NAME, G.C_KM_CODE_IN,FF.C_KM_NAME, G.N_A_DEB, G.N_A_CRE  ");
        // Trade rows are not part of the summary branch, so summary totals hold only the act-value
        // and stock amounts.
        buf.append("    UNION ALL   ");
        buf.append("    SELECT MP3.C_KM_CODE_EX,FF.C_KM_NAME,MP3.C_KM_CODE_IN,MP3.C_SEC_VAR_NAME AS C_KM_NAME_IN,  ");
        // All trade money goes to N_MONEY_IN_J, and N_MONEY_IN_D is 0 for these rows.
        buf.append("    N_DEBIT_IN,N_CREDIT_IN, N_MONEY_IN,N_MONEY_IN AS N_MONEY_IN_J,  ");
        buf.append("    0 AS N_MONEY_IN_D,0 AS N_DEBIT_EX,0 AS N_CREDIT_EX,0 AS N_MONEY_EX,0 AS N_DIFF_DEBIT,0 AS N_DIFF_CREDIT,0 AS N_DIFF_MONEY,  ");
        buf.append("    ' ' AS C_DV_RESULT,' ' AS C_MAP_TYPE,' ' AS C_PORT_CODE,' ' AS C_PLAN_CODE,  ");
        buf.append("    MP3.C_KM_CODE_EX AS PARENTCODE,MP3.C_KM_CODE_IN AS NODECODE,' ' AS D_CHECK,' ' AS C_IDEN  ");
        buf.append("    FROM(SELECT MP2.C_KM_CODE_EX,MP2.C_KM_CODE_IN,MP2.C_SEC_VAR_CODE,MP2.C_SEC_VAR_NAME,  ");
        // Here debit counts trades dated on the bound date and credit counts trades that settle on
        // it. The money column uses the dated-on-or-before, settles-after test.
        buf.append("    SUM(CASE WHEN N.D_TRADE = to_date(?, 'yyyy-MM-dd') THEN N.N_TD_MONEY END) AS N_DEBIT_IN,  ");
        buf.append("    SUM(CASE WHEN N.D_SETT_FACT = to_date(?, 'yyyy-MM-dd') THEN N.N_TD_MONEY END ) AS N_CREDIT_IN,  ");
        buf.append("    SUM(CASE WHEN N.D_TRADE <= to_date(?, 'yyyy-MM-dd') AND N.D_SETT_FACT > to_date(?, 'yyyy-MM-dd') THEN N.N_TD_MONEY END) AS N_MONEY_IN  ");
        buf.append("    FROM (SELECT MP.C_KM_CODE_EX,MP.C_KM_CODE_IN,  ");
        buf.append("    CASE WHEN MP.C_KM_CODE_IN = '3001.11' THEN 'ZQ' WHEN MP.C_KM_CODE_IN = '3001.12' THEN 'LC' END  AS C_SEC_VAR_CODE ,  ");
        buf.append("    CASE WHEN MP.C_KM_CODE_IN = '3001.11' THEN '证券清算款非T+1_债券' WHEN MP.C_KM_CODE_IN = '3001.12' THEN '证券清算款非T+1_理财' END  AS C_SEC_VAR_NAME  ");
        buf.append("    FROM T_F_SC_CHECK_MAP MP WHERE MP.C_KM_CODE_IN IN('3001.11','3001.12')AND MP.N_CHECK_STATE = 1  AND MP.C_PLAN_CODE = ? ");
        buf.append("    ) MP2  ");
        buf.append("    LEFT JOIN T_S_DA_SEC_VAR VR ON VR.C_DA_CODE_P = MP2.C_SEC_VAR_CODE  ");
        buf.append("    LEFT JOIN T_D_AC_TRADE_EN N ON VR.C_SEC_VAR_CODE = N.C_SEC_VAR_CODE  ");
        // The port test sits in the ON clause, so a mapping with no matching trade stays as a row
        // with NULL sums.
        buf.append("    AND N.C_PORT_CODE = ?  ");
        buf.append("    GROUP BY MP2.C_KM_CODE_EX,MP2.C_KM_CODE_IN,MP2.C_SEC_VAR_CODE,MP2.C_SEC_VAR_NAME)MP3  ");
        buf.append("    LEFT JOIN T_F_SC_KM_EX FF ON FF.C_KM_CODE = MP3.C_KM_CODE_EX  ");
        // The ORDER BY sorts the whole union. The summary's '' internal code is NULL in Oracle and
        // sorts last, so each summary row follows its detail rows.
        buf.append("    ORDER BY C_KM_CODE_EX, C_KM_CODE_IN  ");
		return buf.toString();
	}
	
	public String getMergeMoneySqlToSave(){
        StringBuffer buf = new StringBuffer();
        // Gives only per external and internal code rows, with J, D and every external and
        // difference column set to 0, ready for saving. Bind order: plan, port, check date, port,
        // stock date.
        buf.append("    SELECT G.C_KM_CODE_EX,DD.C_KM_NAME AS C_KM_NAME_EX,G.C_KM_CODE_IN,FF.C_KM_NAME AS C_KM_NAME_IN,NVL(G.N_A_DEB, 0) N_DEBIT_IN,NVL(G.N_A_CRE, 0) N_CREDIT_IN, ");
        buf.append("           NVL(SUM(H.N_PORT_MONEY),0) AS N_MONEY_IN, ");
        buf.append("    0 AS N_MONEY_IN_J,0 AS N_MONEY_IN_D,0 AS N_DEBIT_EX,0 AS N_CREDIT_EX,0 AS N_MONEY_EX,0 AS N_DIFF_DEBIT,0 AS N_DIFF_CREDIT, ");
        buf.append("    0 AS N_DIFF_MONEY,' ' AS C_DV_RESULT,' ' AS C_MAP_TYPE,' ' AS C_PORT_CODE,' ' AS C_PLAN_CODE, ");
        buf.append("    G.C_KM_CODE_EX AS ParentCode,G.C_KM_CODE_IN AS NodeCode, ");
        buf.append("    ' ' AS D_CHECK,' ' AS C_IDEN ");
        buf.append("    FROM (SELECT F.C_KM_CODE_EX, F.C_KM_CODE_IN, SUM(F.N_A_DEB) AS N_A_DEB, SUM(F.N_A_CRE) AS N_A_CRE  ");
        buf.append("    FROM (SELECT E.C_DT_CODE,  C.C_CODE_TCX, C.C_KM_CODE_EX, C.C_KM_CODE_IN,  ");
        buf.append("    (case when(C.C_DV_TJFX = 'JD_JF' OR   C.C_DV_TJFX = 'JD_JDSF') AND E.N_Way = 1 then E.N_PORT_MONEY else 0end) as N_A_DEB,  ");
        buf.append("    (case when(C.C_DV_TJFX = 'JD_DF' OR   C.C_DV_TJFX = 'JD_JDSF') AND E.N_Way = -1 then E.N_PORT_MONEY else 0end) as N_A_CRE  ");
        buf.append("    FROM (select A.C_KM_CODE_EX,  ");
        buf.append("    A.C_KM_CODE_IN,  ");
        buf.append("    A.C_DV_TJFX,  ");
        buf.append("    A.C_CODE_TCX,  ");
        buf.append("    B.C_KM_CODE_P  ");
        buf.append("    from T_F_SC_CHECK_MAP A  ");
        buf.append("    join T_F_SC_KM B  ");
        buf.append("    on A.C_KM_CODE_IN = B.C_KM_CODE  ");
        buf.append("    where A.C_PLAN_CODE = ?  ");
        buf.append("    ) C  ");
        buf.append("    LEFT JOIN (SELECT * FROM T_D_AI_ACT_VAL D   ");
        buf.append("    WHERE   D.C_PORT_CODE = ? AND  D.D_CHK_ACC =to_date(?, 'yyyy-MM-dd')  ");
        buf.append("    AND D.N_CHECK_STATE = 1 AND Length(LTrim(D.C_KM_CODE)) > 0) E  ");
        buf.append("    ON NVL(substr(E.C_KM_CODE, 1, instr(E.C_KM_CODE, '.', -1) - 1), '[root]') =  ");
        buf.append("    NVL(substr(C.C_KM_CODE_IN, 1, instr(C.C_KM_CODE_IN, '.', -1) - 1), '[root]')  ");
        // C_CODE_TCX is not trimmed here. A value of only spaces goes to f_Str2List as it is
        // instead of becoming 'a' as in the display queries.
        buf.append("    AND E.C_DT_CODE not in (Select * From Table(f_Str2List(decode(C.C_CODE_TCX,  NULL, 'a',  '', 'a',  C.C_CODE_TCX))))) F  ");
        buf.append("              GROUP BY F.C_KM_CODE_EX, F.C_KM_CODE_IN) G  ");
        buf.append("    LEFT JOIN (SELECT * FROM T_D_AI_STOCK M   WHERE  ");
        buf.append("    substr(M.c_year_month,-2,2) <> '00' and M.C_PORT_CODE = ? AND  M.D_STOCK = to_date(?, 'yyyy-MM-dd')) H  ");
        buf.append("    ON NVL(substr(H.C_KM_CODE, 1, instr(H.C_KM_CODE, '.', -1) - 1),  ");
        buf.append("    '[root]') = NVL(substr(G.C_KM_CODE_IN,   1,    instr(G.C_KM_CODE_IN, '.', -1) - 1),   '[root]')  ");
        buf.append("       LEFT JOIN T_F_SC_KM_EX DD ON G.C_KM_CODE_EX = DD.C_KM_CODE   ");
        buf.append("    LEFT JOIN T_F_SC_KM FF ON SUBSTR(G.C_KM_CODE_IN, 1, INSTR(G.C_KM_CODE_IN,'.',-1)-1) = FF.C_KM_CODE  ");
        buf.append("    GROUP BY G.C_KM_CODE_EX,DD.C_KM_NAME, G.C_KM_CODE_IN,FF.C_KM_NAME , G.N_A_DEB, G.N_A_CRE  ");
        
        return buf.toString();
	}
	
	public String getLogSequenceName(DBNameResolver dbNameResolver) {
	  return null;
	}
	
	public String getMergeMoneySqlToShow2(){
        StringBuffer buf = new StringBuffer();
        // Builds a narrower tree holding only the internal amount columns and NodeCode and
        // ParentCode, with no trade rows. Bind order: plan, port, check date, port, stock date,
        // then the same five for the detail branch.
        buf.append("    SELECT GG.C_KM_CODE_EX,DD.C_KM_NAME AS C_KM_NAME_EX,'' AS C_KM_CODE_IN,'' AS C_KM_NAME_IN,   ");
        buf.append("    SUM(N_DEBIT_IN) AS N_DEBIT_IN,SUM(N_CREDIT_IN) AS N_CREDIT_IN,SUM(N_MONEY_IN) AS N_MONEY_IN,SUM(N_MONEY_IN_J) AS N_MONEY_IN_J,SUM(N_MONEY_IN_D) AS N_MONEY_IN_D,   ");
        buf.append("    '[root]' AS ParentCode,C_KM_CODE_EX AS NodeCode   ");
        buf.append("    FROM (SELECT G.C_KM_CODE_EX,G.C_KM_CODE_IN,NVL(G.N_A_DEB, 0) N_DEBIT_IN,NVL(G.N_A_CRE, 0) N_CREDIT_IN,   ");
        buf.append("    NVL(SUM(H.N_PORT_MONEY), 0) AS N_MONEY_IN,   ");
        buf.append("    NVL(SUM(CASE WHEN FF.C_DV_JD_WAY = 'JD_J' THEN H.N_PORT_MONEY ELSE 0 END), 0) AS N_MONEY_IN_J,   ");
        buf.append("    NVL(SUM(CASE WHEN FF.C_DV_JD_WAY = 'JD_D' THEN H.N_PORT_MONEY ELSE 0 END), 0) AS N_MONEY_IN_D,   ");
        buf.append("    G.C_KM_CODE_EX AS ParentCode, G.C_KM_CODE_IN AS NodeCode   ");
        buf.append("    FROM (SELECT F.C_KM_CODE_EX, F.C_KM_CODE_IN,SUM(F.N_A_DEB) AS N_A_DEB,SUM(F.N_A_CRE) AS N_A_CRE   ");
        buf.append("    FROM (SELECT E.C_DT_CODE,C.C_CODE_TCX, C.C_KM_CODE_EX,C.C_KM_CODE_IN,   ");
        buf.append("    (case when(C.C_DV_TJFX = 'JD_JF' OR C.C_DV_TJFX = 'JD_JDSF') AND E.N_Way = 1 then E.N_PORT_MONEY else 0end) as N_A_DEB,   ");
        buf.append("    (case when(C.C_DV_TJFX = 'JD_DF' OR C.C_DV_TJFX = 'JD_JDSF') AND E.N_Way = -1 then E.N_PORT_MONEY else 0end) as N_A_CRE   ");
        buf.append("    FROM (select A.C_KM_CODE_EX,A.C_KM_CODE_IN,A.C_DV_TJFX,A.C_CODE_TCX,B.C_KM_CODE_P   ");
        buf.append("    from T_F_SC_CHECK_MAP A join T_F_SC_KM B on A.C_KM_CODE_IN = B.C_KM_CODE   ");
        buf.append("    where A.C_PLAN_CODE = ?) C   ");
        buf.append("    LEFT JOIN (SELECT * FROM T_D_AI_ACT_VAL D   ");
        buf.append("    WHERE D.C_PORT_CODE = ? AND D.D_CHK_ACC = to_date(?, 'yyyy-MM-dd')   ");
        buf.append("    AND D.N_CHECK_STATE = 1 AND Length(LTrim(D.C_KM_CODE)) > 0) E   ");
        buf.append("    ON NVL(substr(E.C_KM_CODE, 1,instr(E.C_KM_CODE, '.', -1) - 1),'[root]') =   ");
        buf.append("    NVL(substr(C.C_KM_CODE_IN, 1,instr(C.C_KM_CODE_IN, '.', -1) - 1),'[root]')   ");
        buf.append("    AND E.C_DT_CODE not in   ");
        buf.append("    (Select * From Table(f_Str2List(decode(trim(C.C_CODE_TCX),NULL,'a','','a',trim(C.C_CODE_TCX)))))) F   ");
        buf.append("    GROUP BY F.C_KM_CODE_EX, F.C_KM_CODE_IN) G   ");
        buf.append("    LEFT JOIN (SELECT * FROM T_D_AI_STOCK M   ");
        buf.append("    WHERE substr(M.c_year_month,-2,2) <> '00' and M.C_PORT_CODE = ? AND M.D_STOCK = to_date(?, 'yyyy-MM-dd')) H   ");
        buf.append("    ON NVL(substr(H.C_KM_CODE, 1,instr(H.C_KM_CODE, '.', -1) - 1),'[root]') =    ");
        buf.append("    NVL(substr(G.C_KM_CODE_IN,1,instr(G.C_KM_CODE_IN, '.', -1) - 1),'[root]')   ");
        buf.append("    LEFT JOIN T_F_SC_KM FF ON SUBSTR(G.C_KM_CODE_IN, 1, INSTR(G.C_KM_CODE_IN, '.', -1) - 1) = FF.C_KM_CODE   ");
        buf.append("    GROUP BY G.C_KM_CODE_EX, G.C_KM_CODE_IN, G.N_A_DEB, G.N_A_CRE) GG   ");
        buf.append("    LEFT JOIN T_F_SC_KM_EX DD ON GG.C_KM_CODE_EX = DD.C_KM_CODE   ");
        // Grouping by external code and name only sums every internal code's rows into one summary
        // row per external code.
        buf.append("    GROUP BY GG.C_KM_CODE_EX, DD.C_KM_NAME   ");
        // The detail branch gives the same internal code rows that the summary branch sums, with
        // the external code as ParentCode.
        buf.append("    union all   ");
        buf.append("    SELECT G.C_KM_CODE_EX,DD.C_KM_NAME AS C_KM_NAME_EX,G.C_KM_CODE_IN,FF.C_KM_NAME AS C_KM_NAME_IN,   ");
        buf.append("    NVL(G.N_A_DEB, 0) N_DEBIT_IN,NVL(G.N_A_CRE, 0) N_CREDIT_IN,   ");
        buf.append("    NVL(SUM(H.N_PORT_MONEY), 0) AS N_MONEY_IN,   ");
        buf.append("    NVL(SUM(CASE WHEN FF.C_DV_JD_WAY = 'JD_J' THEN H.N_PORT_MONEY ELSE 0 END),0) AS N_MONEY_IN_J,   ");
        buf.append("    NVL(SUM(CASE WHEN FF.C_DV_JD_WAY = 'JD_D' THEN H.N_PORT_MONEY ELSE 0 END), 0) AS N_MONEY_IN_D,   ");
        buf.append("    G.C_KM_CODE_EX AS ParentCode,G.C_KM_CODE_IN AS NodeCode   ");
        buf.append("    FROM (SELECT F.C_KM_CODE_EX,F.C_KM_CODE_IN,SUM(F.N_A_DEB) AS N_A_DEB,SUM(F.N_A_CRE) AS N_A_CRE   ");
        buf.append("    FROM (SELECT E.C_DT_CODE,C.C_CODE_TCX, C.C_KM_CODE_EX,C.C_KM_CODE_IN,   ");
        buf.append("    (case when(C.C_DV_TJFX = 'JD_JF' OR C.C_DV_TJFX = 'JD_JDSF') AND E.N_Way = 1 then E.N_PORT_MONEY else 0end) as N_A_DEB,   ");
        buf.append("    (case when(C.C_DV_TJFX = 'JD_DF' OR C.C_DV_TJFX = 'JD_JDSF') AND E.N_Way = -1 then E.N_PORT_MONEY else 0end) as N_A_CRE   ");
        buf.append("    FROM (select A.C_KM_CODE_EX,A.C_KM_CODE_IN,A.C_DV_TJFX,A.C_CODE_TCX,B.C_KM_CODE_P   ");
        buf.append("    from T_F_SC_CHECK_MAP A join T_F_SC_KM B  on A.C_KM_CODE_IN = B.C_KM_CODE   ");
        buf.append("    where A.C_PLAN_CODE = ?) C   ");
        buf.append("    LEFT JOIN (SELECT * FROM T_D_AI_ACT_VAL D   ");
        buf.append("    WHERE D.C_PORT_CODE = ? AND D.D_CHK_ACC = to_date(?, 'yyyy-MM-dd')   ");
        buf.append("    AND D.N_CHECK_STATE = 1 AND Length(LTrim(D.C_KM_CODE)) > 0) E   ");
        buf.append("    ON NVL(substr(E.C_KM_CODE,1,instr(E.C_KM_CODE, '.', -1) - 1),'[root]') =   ");
        buf.append("    NVL(substr(C.C_KM_CODE_IN, 1, instr(C.C_KM_CODE_IN, '.', -1) - 1),'[root]')   ");
        buf.append("    AND E.C_DT_CODE not in   ");
        buf.append("    (Select *  From Table(f_Str2List(decode(trim(C.C_CODE_TCX),NULL,'a','','a',trim(C.C_CODE_TCX)))))) F   ");
        buf.append("    GROUP BY F.C_KM_CODE_EX, F.C_KM_CODE_IN) G   ");
        buf.append("    LEFT JOIN (SELECT * FROM T_D_AI_STOCK M   ");
        buf.append("              WHERE substr(M.c_year_month,-2,2) <> '00' and M.C_PORT_CODE = ? AND M.D_STOCK = to_date(?, 'yyyy-MM-dd')) H   ");
        buf.append("    ON NVL(substr(H.C_KM_CODE, 1, instr(H.C_KM_CODE, '.', -1) - 1),'[root]') =   ");
        buf.append("    NVL(substr(G.C_KM_CODE_IN, 1, instr(G.C_KM_CODE_IN, '.', -1) - 1),'[root]')   ");
        buf.append("    LEFT JOIN T_F_SC_KM_EX DD ON G.C_KM_CODE_EX = DD.C_KM_CODE   ");
        buf.append("    LEFT JOIN T_F_SC_KM FF ON SUBSTR(G.C_KM_CODE_IN, 1, INSTR(G.C_KM_CODE_IN, '.', -1) - 1) = FF.C_KM_CODE   ");
        buf.append("    GROUP BY G.C_KM_CODE_EX,DD.C_KM_NAME,G.C_KM_CODE_IN,FF.C_KM_NAME,G.N_A_DEB,G.N_A_CRE   ");
        // Sorts the whole union. As in getMergeMoneySqlToShow, the NULL internal code of summary
        // rows sorts after the detail rows.
        buf.append("    ORDER BY C_KM_CODE_EX, C_KM_CODE_IN   ");
		
		return buf.toString();
	}
	
	public String getInsertChkResult(){
		StringBuffer buf = new StringBuffer();
		// Bind order, 15 values: plan, date string, port, internal code, external code, map type,
		// internal money, debit and credit, external money, debit and credit, then money, debit
		// and credit differences.
		buf.append("    insert into t_f_sc_check_result (C_IDEN, C_PLAN_CODE, D_CHECK, C_PORT_CODE, C_KM_CODE_IN, C_KM_CODE_EX, C_MAP_TYPE, N_MONEY_IN, N_DEBIT_IN, N_CREDIT_IN, N_MONEY_EX, N_DEBIT_EX, N_CREDIT_EX, C_DV_RESULT, N_DIFF_MONEY, N_DIFF_DEBIT, N_DIFF_CREDIT)  ");
		// C_IDEN comes from the sequence's next value and C_DV_RESULT is always stored as a single
		// space, so neither is bound.
		buf.append("    values (sequ_f_sc_check_result.nextval, ?, to_date(?, 'yyyy-MM-dd'), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ' ', ?, ?, ?)  ");
		return buf.toString();
	}
	
	public String isCheckSucessSql(){
		StringBuffer buf = new StringBuffer();
		// Lists, per external code and stored external money, the summed internal money of one
		// port and date. The caller can compare the two columns row by row.
		buf.append("    SELECT C_KM_CODE_EX, N_MONEY_EX,SUM(N_MONEY_IN) N_MONEY_IN  ");
		buf.append("    FROM T_F_SC_CHECK_RESULT RES  ");
		// The plan code is fixed in the text, so only the port code and the date string are bound.
		buf.append("    WHERE RES.C_PLAN_CODE = 'HD01' AND RES.C_PORT_CODE = ? AND RES.D_CHECK = TO_DATE(?, 'yyyy-MM-dd')  ");
		// Grouping on N_MONEY_EX as well means an external code whose results store two different
		// external amounts gives two rows.
		buf.append("    GROUP BY C_KM_CODE_EX,N_MONEY_EX  ");
		buf.append("    ORDER BY C_KM_CODE_EX  ");
		return buf.toString();
	}
	
}
