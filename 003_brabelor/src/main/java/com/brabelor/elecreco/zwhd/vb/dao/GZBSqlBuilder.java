/*
 * Builds Oracle SQL text that lines up figures from T_R_FR_ASTSTAT (the plain columns) against
 * figures from T_D_OD_GZ (the columns ending in 2) for one portfolio and date, with per-column
 * differences and a DIFF flag. Public methods return finished strings containing ? placeholders,
 * which callers must bind in the order they appear in the text. Private builders return
 * StringBuffer fragments that getDetailDataSql and buildMxKm splice into unions. The three
 * comparison builders end with the same filter, which drops pairs listed in t_d_km_ignore for a
 * year and portfolio. The class has no fields, so every call builds a fresh string.
 */
package com.brabelor.elecreco.zwhd.vb.dao;

import com.brabelor.elecreco.zwhd.vb.pojo.CwHd;
import com.brabelor.framework.api.mvc.dao.sql.DBNameResolver;
import com.brabelor.framework.api.mvc.dao.sql.SQLBuilder;

import java.util.List;

/**
 * Implements SQLBuilder, but only the custom query methods below produce SQL; most generic builder
 * hooks return null.
 */
public class GZBSqlBuilder implements SQLBuilder {

  public GZBSqlBuilder() {
  }

  // 转义单引号，使拼接进 SQL 字面量的值不能提前结束字符串
  private static String escapeSql(String value) {
    // Null passes through as null, and StringBuffer.append then writes the four letters null, so
    // the literal becomes 'null'. Example: O'K becomes O''K, which the database reads back as O'K.
    return value == null ? null : value.replace("'", "''");
  }

  /**
   * Wraps three fixed-key sections (DWJZ, SSZB, ZCJZ) in an outer select that adds the
   * differences. It expects 20 bind values in text order: 10 for buildDwJz, 4 for buildSsZb, 4 for
   * buildZcJz, then the ignore-list year and portfolio.
   */
  public String getDetailDataSql() throws Exception {

    // 拼接总体SQL
    StringBuffer buf = new StringBuffer();

    buf.append("SELECT C_PORT_NAME,C_KM_CODE,C_KM_NAME,C_DC_CODE,N_AMOUNT,N_ORIG_COST,");
    buf.append("N_ORIG_MV,C_KM_CODE2,C_KM_NAME2,N_AMOUNT2,N_ORIG_COST2,N_ORIG_MV2,");
    buf.append("N_AMOUNT-N_AMOUNT2 AS N_AMOUNT_DIFF,N_ORIG_COST-N_ORIG_COST2 AS N_ORIG_COST_DIFF,");
    buf.append("N_ORIG_MV-N_ORIG_MV2 AS N_ORIG_MV_DIFF,case ");
    // A row with only one side's code is flagged 1. Otherwise it is 0 only when all three
    // differences are exactly zero. Example: amounts 5 and 5, costs 3 and 3, market values 10 and
    // 9 give 0, 0, 1, so the flag is 1. A null figure makes its difference null, and the row also
    // falls to else 1.
    buf.append("when C_KM_CODE is null and C_KM_CODE2 is not null then 1 when C_KM_CODE is not null and C_KM_CODE2 is  null then 1 ");
    buf.append(
        "when N_AMOUNT-N_AMOUNT2=0 and N_ORIG_COST-N_ORIG_COST2=0 and N_ORIG_MV-N_ORIG_MV2=0 then 0 else 1 end DIFF FROM ( ");
    // UNION ALL keeps the three sections in sequence without a duplicate-removal pass; each
    // section yields its own fixed c_km_code.
    buf.append(buildDwJz());
    buf.append(" UNION ALL ");
    buf.append(buildSsZb());
    buf.append(" UNION ALL ");
    buf.append(buildZcJz());
    buf.append(") gzb ");
    // The outer filters refer to the inner result through the alias gzb, so the derived table must
    // keep that name.
    buf.append("WHERE (C_KM_CODE is NOT null or C_KM_CODE2 is not null) ");

    // A pair is hidden when t_d_km_ignore holds the same left code and right code (facctcode) for
    // the bound year and portfolio. These are the last two placeholders of the query.
    buf.append(" and not exists ");
    buf.append(" (");
    buf.append(" select 1 from t_d_km_ignore tdki");
    buf.append(" where gzb.C_KM_CODE = tdki.C_KM_CODE");
    buf.append(" and gzb.C_KM_CODE2 = tdki.facctcode");
    buf.append(" and tdki.c_year = ?");
    buf.append(" and tdki.c_port_code = ?");
    buf.append(" )");
    buf.append(" and gzb.c_km_code is not null ");
    buf.append(" and gzb.C_KM_CODE2 is not null ");

    return buf.toString();
  }

  /**
   * Compares one chosen item: newPojo.getC_KM_CODE() is written into the SQL as a quoted literal,
   * and newPojo.getC_KM_CODE2() becomes a LIKE pattern on the right side. The result needs 14 bind
   * values: portfolio and date three times for each of the two union parts (A, the inner T_D_OD_GZ
   * filter, then the C filter), then year and portfolio.
   */
  public String queryItemCodeDataSql(CwHd oldPojo, CwHd newPojo){
    StringBuffer buf = new StringBuffer();
    buf.append("SELECT distinct C_PORT_NAME,C_KM_CODE,C_KM_NAME,C_DC_CODE,N_AMOUNT,N_ORIG_COST,");
    buf.append("N_ORIG_MV,C_KM_CODE2,C_KM_NAME2,N_AMOUNT2,N_ORIG_COST2,N_ORIG_MV2,");
    buf.append("N_AMOUNT-N_AMOUNT2 AS N_AMOUNT_DIFF,N_ORIG_COST-N_ORIG_COST2 AS N_ORIG_COST_DIFF,");
    buf.append("N_ORIG_MV-N_ORIG_MV2 AS N_ORIG_MV_DIFF,case ");
    buf.append("when C_KM_CODE is null and C_KM_CODE2 is not null then 1 when C_KM_CODE is not null and C_KM_CODE2 is  null then 1 ");
    buf.append(
        "when N_AMOUNT-N_AMOUNT2=0 and N_ORIG_COST-N_ORIG_COST2=0 and N_ORIG_MV-N_ORIG_MV2=0 then 0 else 1 end DIFF FROM ( ");

    // oldPojo.getC_KM_NAME2() must not be null, or equals throws NullPointerException. With HJ,
    // amount, cost and market value are all compared. Otherwise only market value is compared.
    if (oldPojo.getC_KM_NAME2().equals("HJ")) {
      // The code literal goes through escapeSql because it is concatenated into the text, not
      // bound.
      buf.append(" select cc.c_port_name as c_port_name, ").append("'").append(escapeSql(newPojo.getC_KM_CODE())).append("'")
          .append(" as c_km_code, ");
      buf.append(" a.c_key_name ");
      buf.append(" as c_km_name,");
      buf.append(" '' as c_dc_code,to_number(NVL(a.N_AMOUNT,0)) as N_AMOUNT, ");
      buf.append(" to_number(NVL(a.N_port_COST,0)) as N_ORIG_COST, ");
      buf.append(" to_number(NVL(a.n_port_mv,0)) as N_ORIG_MV, c.a0 ");
      buf.append(" as c_km_code2,");
      buf.append(" c.a0 as c_km_name2, ");
      buf.append(" to_number(NVL(c.N_AMOUNT,0)) as n_amount2, ");
      buf.append(" to_number(NVL(c.n_orit_cost,0)) as N_ORIG_COST2, ");
      buf.append(" to_number(NVL(c.n_orit_mv,0)) as N_ORIG_MV2 ");
      buf.append(
          " from (select a1.c_port_code, a1.n_va_rate, a1.d_aststat,a1.N_port_COST,a1.n_port_mv,a1.n_amount,a1.c_key_name from T_R_FR_ASTSTAT a1");
      buf.append(" where a1.c_key_code = ").append("'").append(escapeSql(newPojo.getC_KM_CODE())).append("'");
      buf.append(" and a1.c_port_code =? ");
      // Rows whose c_km_code has no underscore (instr returns 0) go to this first part; rows with
      // an underscore go to the second part below.
      buf.append(" and a1.d_aststat = ? and instr(a1.c_km_code,'_') <= 0) A left join (select substr(c1.c_path, 3, 6) as c_port_code,");
      buf.append(
          " c1.n_orit_cost,c1.n_orit_mv,c1.ffdate,c1.N_AMOUNT,c1.a0 from (SELECT * FROM T_D_OD_GZ WHERE SUBSTR(C_PATH,3,6) =? AND FFDATE = ?) ");
      buf.append(" c1 where TRIM(A0) like '%");
      // C_KM_CODE2 must be non-null and at least 3 characters long, or substring throws. Example:
      // ABCDEF splits into ABC and DEF, so the pattern is '%ABC%DEF%', which matches any trimmed
      // A0 containing ABC followed later by DEF.
      String a = newPojo.getC_KM_CODE2().substring(0, 3);
      String b = newPojo.getC_KM_CODE2().substring(3);
      buf.append(escapeSql(a)).append("%").append(escapeSql(b));
      // The first part takes right-side rows whose A0 lacks the double dash, pairing them with
      // no-underscore left rows.
      buf.append(
          "%' and TRIM(A0) not like '%——%' and substr(c1.c_path, 3, 6) =? and c1.ffdate = ?) C ");
      buf.append(
          " on a.c_port_code = c.c_port_code and a.d_aststat = c.ffdate left join t_p_ab_port cc");
      buf.append(" on a.c_port_code = cc.c_port_code");
      // Plain UNION removes rows repeated across the two parts, on top of the outer DISTINCT.
      buf.append(" union ");
      buf.append(" select cc.c_port_name as c_port_name, ").append("'").append(escapeSql(newPojo.getC_KM_CODE())).append("'")
          .append(" as c_km_code, ");
      buf.append(" a.c_key_name ");
      buf.append(" as c_km_name,");
      buf.append(" '' as c_dc_code,to_number(NVL(a.N_AMOUNT,0)) as N_AMOUNT, ");
      buf.append(" to_number(NVL(a.N_port_COST,0)) as N_ORIG_COST, ");
      buf.append(" to_number(NVL(a.n_port_mv,0)) as N_ORIG_MV, c.a0 ");
      buf.append(" as c_km_code2,");
      buf.append(" c.a0 as c_km_name2, ");
      buf.append(" to_number(NVL(c.N_AMOUNT,0)) as n_amount2, ");
      buf.append(" to_number(NVL(c.n_orit_cost,0)) as N_ORIG_COST2, ");
      buf.append(" to_number(NVL(c.n_orit_mv,0)) as N_ORIG_MV2 ");
      buf.append(
          " from (select a1.c_port_code, a1.n_va_rate, a1.d_aststat,a1.N_port_COST,a1.n_port_mv,a1.n_amount,a1.c_key_name from T_R_FR_ASTSTAT a1");
      buf.append(" where a1.c_key_code = ").append("'").append(escapeSql(newPojo.getC_KM_CODE())).append("'");
      buf.append(" and a1.c_port_code =? ");
      // Mirror of the first part: underscore codes on the left, and below, A0 values containing
      // the double dash on the right.
      buf.append(" and a1.d_aststat = ? and instr(a1.c_km_code,'_') > 0) A left join (select substr(c1.c_path, 3, 6) as c_port_code,");
      buf.append(
          " c1.n_orit_cost,c1.n_orit_mv,c1.ffdate,c1.N_AMOUNT,c1.a0 from (SELECT * FROM T_D_OD_GZ WHERE SUBSTR(C_PATH,3,6) =? AND FFDATE = ?) ");
      buf.append(" c1 where TRIM(A0) like '%");
      buf.append(escapeSql(a)).append("%").append(escapeSql(b));
      buf.append(
          "%' and TRIM(A0) like '%——%' and substr(c1.c_path, 3, 6) =? and c1.ffdate = ?) C ");
      buf.append(
          " on a.c_port_code = c.c_port_code and a.d_aststat = c.ffdate left join t_p_ab_port cc");
      buf.append(" on a.c_port_code = cc.c_port_code");
    } else {
      // Same shape as the HJ branch, but amount and cost are fixed at 0.0 on both sides. Their
      // differences are therefore 0, and DIFF depends only on market value.
      buf.append(" select cc.c_port_name as c_port_name, ").append("'").append(escapeSql(newPojo.getC_KM_CODE())).append("'")
          .append(" as c_km_code, ");
      buf.append(" a.c_key_name ");
      buf.append(" as c_km_name,");
      buf.append(" '' as c_dc_code,0.0 as N_AMOUNT, ");
      buf.append(" 0.0 as N_ORIG_COST, ");
      buf.append(" to_number(NVL(a.n_port_mv,0)) as N_ORIG_MV, c.a0 ");
      buf.append(" as c_km_code2,");
      buf.append(" c.a0 as c_km_name2, ");
      buf.append(" 0.0 as n_amount2, ");
      buf.append(" 0.0 as N_ORIG_COST2, ");
      buf.append(" to_number(NVL(c.n_orit_mv,0)) as N_ORIG_MV2 ");
      buf.append(
          " from (select a1.c_port_code, a1.n_va_rate, a1.d_aststat,a1.N_port_COST,a1.n_port_mv,a1.n_amount,a1.c_key_name from T_R_FR_ASTSTAT a1");
      buf.append(" where a1.c_key_code = ").append("'").append(escapeSql(newPojo.getC_KM_CODE())).append("'");
      buf.append(" and a1.c_port_code =? ");
      buf.append(" and a1.d_aststat = ? and instr(a1.c_km_code,'_') <= 0) A left join (select substr(c1.c_path, 3, 6) as c_port_code,");
      buf.append(
          " c1.n_orit_cost,c1.n_orit_mv,c1.ffdate,c1.N_AMOUNT,c1.a0 from (SELECT * FROM T_D_OD_GZ WHERE SUBSTR(C_PATH,3,6) =? AND FFDATE = ?) ");
      buf.append(" c1 where TRIM(A0) like '%");
      // Same length precondition as the HJ branch: fewer than 3 characters throws
      // StringIndexOutOfBoundsException.
      String a = newPojo.getC_KM_CODE2().substring(0, 3);
      String b = newPojo.getC_KM_CODE2().substring(3);
      buf.append(escapeSql(a)).append("%").append(escapeSql(b));
      buf.append(
          "%' and TRIM(A0) not like '%——%' and substr(c1.c_path, 3, 6) =? and c1.ffdate = ?) C ");
      buf.append(
          " on a.c_port_code = c.c_port_code and a.d_aststat = c.ffdate left join t_p_ab_port cc");
      buf.append(" on a.c_port_code = cc.c_port_code");
      buf.append(" union ");
      buf.append(" select cc.c_port_name as c_port_name, ").append("'").append(escapeSql(newPojo.getC_KM_CODE())).append("'")
          .append(" as c_km_code, ");
      buf.append(" a.c_key_name ");
      buf.append(" as c_km_name,");
      buf.append(" '' as c_dc_code,0.0 as N_AMOUNT, ");
      buf.append(" 0.0 as N_ORIG_COST, ");
      buf.append(" to_number(NVL(a.n_port_mv,0)) as N_ORIG_MV, c.a0 ");
      buf.append(" as c_km_code2,");
      buf.append(" c.a0 as c_km_name2, ");
      buf.append(" 0.0 as n_amount2, ");
      buf.append(" 0.0 as N_ORIG_COST2, ");
      buf.append(" to_number(NVL(c.n_orit_mv,0)) as N_ORIG_MV2 ");
      buf.append(
          " from (select a1.c_port_code, a1.n_va_rate, a1.d_aststat,a1.N_port_COST,a1.n_port_mv,a1.n_amount,a1.c_key_name from T_R_FR_ASTSTAT a1");
      buf.append(" where a1.c_key_code = ").append("'").append(escapeSql(newPojo.getC_KM_CODE())).append("'");
      buf.append(" and a1.c_port_code =? ");
      buf.append(" and a1.d_aststat = ? and instr(a1.c_km_code,'_') > 0) A left join (select substr(c1.c_path, 3, 6) as c_port_code,");
      buf.append(
          " c1.n_orit_cost,c1.n_orit_mv,c1.ffdate,c1.N_AMOUNT,c1.a0 from (SELECT * FROM T_D_OD_GZ WHERE SUBSTR(C_PATH,3,6) =? AND FFDATE = ?) ");
      buf.append(" c1 where TRIM(A0) like '%");
      buf.append(escapeSql(a)).append("%").append(escapeSql(b));
      buf.append(
          "%' and TRIM(A0) like '%——%' and substr(c1.c_path, 3, 6) =? and c1.ffdate = ?) C ");
      buf.append(
          " on a.c_port_code = c.c_port_code and a.d_aststat = c.ffdate left join t_p_ab_port cc");
      buf.append(" on a.c_port_code = cc.c_port_code");
    }
    // Shared tail; its two placeholders (year, portfolio) come after all branch placeholders.
    buf.append(") gzb ");
    buf.append("WHERE (C_KM_CODE is NOT null or C_KM_CODE2 is not null) ");

    buf.append(" and not exists ");
    buf.append(" (");
    buf.append(" select 1 from t_d_km_ignore tdki");
    buf.append(" where gzb.C_KM_CODE = tdki.C_KM_CODE");
    buf.append(" and gzb.C_KM_CODE2 = tdki.facctcode");
    buf.append(" and tdki.c_year = ?");
    buf.append(" and tdki.c_port_code = ?");
    buf.append(" )");
    buf.append(" and gzb.c_km_code is not null ");
    buf.append(" and gzb.C_KM_CODE2 is not null ");
    return buf.toString();

  }

  /**
   * Matches the right side by exact equality to oldPojo's code rather than a LIKE pattern, and
   * takes its name from column A1. It needs 8 bind values: portfolio and date for A, for the inner
   * T_D_OD_GZ filter and for the C filter, then year and portfolio.
   */
  public String queryQDIIItemCodeDataSql(CwHd oldPojo, CwHd newPojo){
    StringBuffer buf = new StringBuffer();
    buf.append("SELECT distinct C_PORT_NAME,C_KM_CODE,C_KM_NAME,C_DC_CODE,N_AMOUNT,N_ORIG_COST,");
    buf.append("N_ORIG_MV,C_KM_CODE2,C_KM_NAME2,N_AMOUNT2,N_ORIG_COST2,N_ORIG_MV2,");
    buf.append("N_AMOUNT-N_AMOUNT2 AS N_AMOUNT_DIFF,N_ORIG_COST-N_ORIG_COST2 AS N_ORIG_COST_DIFF,");
    buf.append("N_ORIG_MV-N_ORIG_MV2 AS N_ORIG_MV_DIFF,case ");
    buf.append("when C_KM_CODE is null and C_KM_CODE2 is not null then 1 when C_KM_CODE is not null and C_KM_CODE2 is  null then 1 ");
    buf.append(
            "when N_AMOUNT-N_AMOUNT2=0 and N_ORIG_COST-N_ORIG_COST2=0 and N_ORIG_MV-N_ORIG_MV2=0 then 0 else 1 end DIFF FROM ( ");

    buf.append(" select cc.c_port_name as c_port_name, ").append("'").append(escapeSql(newPojo.getC_KM_CODE())).append("'")
            .append(" as c_km_code, ");
    buf.append(" a.c_key_name ");
    buf.append(" as c_km_name,");
    buf.append(" '' as c_dc_code,to_number(NVL(a.N_AMOUNT,0)) as N_AMOUNT, ");
    buf.append(" to_number(NVL(a.N_port_COST,0)) as N_ORIG_COST, ");
    buf.append(" to_number(NVL(a.n_port_mv,0)) as N_ORIG_MV, c.a0 ");
    buf.append(" as c_km_code2,");
    buf.append(" c.a1 as c_km_name2, ");
    buf.append(" to_number(NVL(c.N_AMOUNT,0)) as n_amount2, ");
    buf.append(" to_number(NVL(c.n_orit_cost,0)) as N_ORIG_COST2, ");
    buf.append(" to_number(NVL(c.n_orit_mv,0)) as N_ORIG_MV2 ");
    buf.append(
            " from (select a1.c_port_code, a1.n_va_rate, a1.d_aststat,a1.N_port_COST,a1.n_port_mv,a1.n_amount,a1.c_key_name from T_R_FR_ASTSTAT a1");
    buf.append(" where a1.c_key_code = ").append("'").append(escapeSql(newPojo.getC_KM_CODE())).append("'");
    buf.append(" and a1.c_port_code =? ");
    // The portfolio is cut from C_PATH between position 3 and the dot, not as a fixed 6
    // characters. Example: XZABC123.x has Z at 2 and the dot at 9, so the length is 9-2-1=6,
    // giving ABC123. The length is right only when Z sits at position 2.
    buf.append(" and a1.d_aststat = ? ) A left join (select SUBSTR(C_PATH, 3, instr(C_PATH,'.') - instr(C_PATH,'Z') - 1) as c_port_code,");
    buf.append(
            " c1.n_orit_cost,c1.n_orit_mv,c1.ffdate,c1.N_AMOUNT,c1.a0,c1.a1 from (SELECT * FROM T_D_OD_GZ WHERE SUBSTR(C_PATH, 3, instr(C_PATH,'.') - instr(C_PATH,'Z') - 1) =? AND FFDATE = ?) ");
    // oldPojo.getC_KM_CODE2() is quoted and escaped, and compared with the trimmed A0.
    buf.append(" c1 where TRIM(A0) = ").append("'").append(escapeSql(oldPojo.getC_KM_CODE2())).append("'");
    // Only rows whose A10 is a single space qualify.
    buf.append(
            " and SUBSTR(C_PATH, 3, instr(C_PATH,'.') - instr(C_PATH,'Z') - 1) =? and c1.ffdate = ? AND C1.A10 = ' ') C ");
    buf.append(
            " on a.c_port_code = c.c_port_code and a.d_aststat = c.ffdate left join t_p_ab_port cc");
    buf.append(" on a.c_port_code = cc.c_port_code");
    buf.append(") gzb ");
    buf.append("WHERE (C_KM_CODE is NOT null or C_KM_CODE2 is not null) ");

    buf.append(" and not exists ");
    buf.append(" (");
    buf.append(" select 1 from t_d_km_ignore tdki");
    buf.append(" where gzb.C_KM_CODE = tdki.C_KM_CODE");
    buf.append(" and gzb.C_KM_CODE2 = tdki.facctcode");
    buf.append(" and tdki.c_year = ?");
    buf.append(" and tdki.c_port_code = ?");
    buf.append(" )");
    buf.append(" and gzb.c_km_code is not null ");
    buf.append(" and gzb.C_KM_CODE2 is not null ");
    return buf.toString();
  }

  // 单位净值
  private StringBuffer buildDwJz() {
    // Builds the DWJZ section. It binds 10 values: portfolio and date for A, then the same pair
    // twice each for the C and d subqueries.
    StringBuffer buf = new StringBuffer();
    buf.append(
        "select cc.c_port_name as c_port_name,'DWJZ' as c_km_code,'单位净值' as c_km_name,");
    buf.append(" '' as c_dc_code,0.0 as N_AMOUNT,0.0 as N_ORIG_COST,");
    // The left value is read from the c_km_name column and converted with to_number. A null
    // becomes 0, but non-numeric text makes the query fail.
    buf.append(
        " to_number(NVL(a.c_km_name,0)) as N_ORIG_MV,'DWZJ' as c_km_code2,'单位净值' as c_km_name2,");
    // The right value prefers d.A1, from the row labelled with the second fixed label, and falls
    // back to c.n_orit_mv when no such row matched.
    buf.append(
        " 0.0 as n_amount2,0.0 as n_orig_cost2,to_number(NVL(d.A1,c.n_orit_mv)) as n_orig_mv2");
    buf.append(
        " from (select a1.c_port_code, a1.c_km_name, a1.d_aststat from T_R_FR_ASTSTAT a1");
    buf.append(" where a1.c_key_code = 'DWJZ' and a1.c_port_code =? ");
    buf.append(" and a1.d_aststat = ? ) A ");
    buf.append(
        " left join (select substr(c1.c_path, 3, 6) as c_port_code, ");
    buf.append(
        " c1.n_orit_cost,c1.n_orit_mv,c1.ffdate from (SELECT * FROM T_D_OD_GZ WHERE SUBSTR(C_PATH,3,6) =? AND FFDATE = ?) ");
    // C is the row whose trimmed A0 equals this fixed label. Several matching rows would multiply
    // the output rows.
    buf.append(
        " c1 where TRIM(A0) = '702基金单位净值：' and substr(c1.c_path, 3, 6) =? and c1.ffdate = ?) C ");
    buf.append(
        " on a.c_port_code = c.c_port_code and a.d_aststat = c.ffdate ");
    buf.append(
        " left join (select substr(d1.c_path, 3, 6) as c_port_code, ");
    buf.append(
        " d1.A1,d1.n_orit_mv,d1.ffdate from (SELECT * FROM T_D_OD_GZ WHERE SUBSTR(C_PATH,3,6) =? AND FFDATE = ?) ");
    buf.append(
        " d1 where TRIM(A0) = '902今日单位净值：' and substr(d1.c_path, 3, 6) =? and d1.ffdate = ?) d ");
    buf.append(
        " on a.c_port_code = d.c_port_code and a.d_aststat = d.ffdate ");
    buf.append(" left join t_p_ab_port cc ");
    buf.append(" on a.c_port_code = cc.c_port_code");
    return buf;
  }

  // 负债合计

  private StringBuffer buildFzHj() {
    // Same pattern as the other sections, keyed FZHJ. It binds 4 values: portfolio and date for A,
    // then for C. Amounts are fixed at 0.0, so only cost and market value can differ.
    StringBuffer buf = new StringBuffer();
    buf.append(
        "select cc.c_port_name as c_port_name,'FZHJ' as c_km_code,'负债合计' as c_km_name,");
    buf.append(
        " '' as c_dc_code, 0.0 as N_AMOUNT, to_number(NVL(a.N_PORT_COST,0)) as N_ORIG_COST,");
    buf.append(
        " to_number(NVL(a.N_PORT_MV,0)) as N_ORIG_MV,'FZHJ' as c_km_code2,'负债合计' as c_km_name2,");
    buf.append(
        " 0.0 as n_amount2, to_number(NVL(c.n_orit_cost,0)) as n_orig_cost2,to_number(NVL(c.n_orit_mv,0)) as n_orig_mv2 ");
    buf.append(
        " from (select a1.c_port_code, a1.N_PORT_COST,A1.N_PORT_MV, a1.d_aststat from T_R_FR_ASTSTAT a1");
    buf.append(" where a1.c_key_code = 'FZHJ' and a1.c_port_code =? ");
    buf.append(" and a1.d_aststat = ?) A left join (select substr(c1.c_path, 3, 6) as c_port_code,");
    // Here T_D_OD_GZ is filtered inside a single subquery, so C needs just one portfolio/date
    // pair.
    buf.append(
        " c1.n_orit_cost,c1.n_orit_mv,c1.ffdate from T_D_OD_GZ c1 where TRIM(A0) = '605负债类合计：' ");
    buf.append(" and substr(c1.c_path, 3, 6) =? and c1.ffdate = ?) C ");
    buf.append(" on a.c_port_code = c.c_port_code and a.d_aststat = c.ffdate left join t_p_ab_port cc ");
    buf.append(" on a.c_port_code = cc.c_port_code");

    return buf;
  }

  // 实收资本
  private StringBuffer buildSsZb() {
    // Builds the SSZB section. Only the A and C subqueries carry placeholders, so it binds 4
    // values.
    StringBuffer buf = new StringBuffer();
    buf.append(
        "select cc.c_port_name as c_port_name,'SSZB' as c_km_code,'实收资本' as c_km_name,");
    buf.append(
        " '' as c_dc_code, to_number(nvl(a.N_AMOUNT,0)) as N_AMOUNT,to_number(NVL(a.n_port_cost,0)) as N_ORIG_COST,");
    buf.append("to_number(a.n_port_mv) as N_ORIG_MV,'SSZB' as c_km_code2,'实收资本' as c_km_name2,");
    // Right side: amount comes from d's cost, cost is d's cost else c's cost, and market value is
    // d's market value else c's cost. A null d therefore falls back to the C row.
    buf.append(
        " to_number(NVL(d.n_orit_cost,0)) as n_amount2,to_number(NVL(d.n_orit_cost,c.n_orit_cost)) as n_orig_cost2,to_number(NVL(d.n_orit_mv,c.n_orit_cost)) as n_orig_mv2 ");
    buf.append(
        " from (select a1.c_port_code,a1.N_AMOUNT,a1.n_port_cost,a1.n_port_mv, a1.d_aststat ");
    // Left rows whose c_km_code contains an underscore are left out of this section.
    buf.append(
        " from T_R_FR_ASTSTAT a1 where a1.c_key_code = 'SSZB' and instr(a1.c_km_code,'_') <= 0 and a1.c_port_code =? ");
    buf.append(" and a1.d_aststat = ?) A ");
    buf.append(
        " left join (select substr(c1.c_path, 3, 6) as c_port_code,");
    buf.append(
        " c1.n_orit_cost,c1.n_orit_mv, c1.ffdate from T_D_OD_GZ c1 where TRIM(A0) = '600实收资本金额' ");
    buf.append(" and substr(c1.c_path, 3, 6) =? and c1.ffdate = ?) C ");
    buf.append(
        " on a.c_port_code = c.c_port_code and a.d_aststat = c.ffdate");
    buf.append(
        " left join (select substr(d1.c_path, 3, 6) as c_port_code,");
    // D carries no placeholders, so this section's bind count stays at 4.
    buf.append(
        " d1.n_orit_cost,d1.n_orit_mv, d1.ffdate from T_D_OD_GZ d1 where TRIM(A0) = '601实收资本' OR TRIM(A0) = '601实收基金' ");
    buf.append(") D ");
    buf.append(
        " on a.c_port_code = d.c_port_code and a.d_aststat = d.ffdate");
    buf.append(" left join t_p_ab_port cc ");
    buf.append(" on a.c_port_code = cc.c_port_code");

    return buf;
  }

  // 资产合计
  private StringBuffer buildZcHj() {
    // ZCHJ section built the same way as FZHJ, with 4 bind values: portfolio and date for A, then
    // for C.
    StringBuffer buf = new StringBuffer();
    buf.append(
        "select cc.c_port_name as c_port_name,'ZCHJ' as c_km_code,'资产合计' as c_km_name,'' as c_dc_code,");
    buf.append(
        " 0.0 as N_AMOUNT,to_number(NVL(a.N_PORT_COST,0)) as N_ORIG_COST,to_number(NVL(a.N_PORT_MV,0)) as N_ORIG_MV,");
    buf.append(
        " 'ZCHJ' as c_km_code2,'资产合计' as c_km_name2,0.0 as n_amount2,to_number(NVL(c.n_orit_cost,0)) as n_orig_cost2,");
    buf.append(
        " to_number(NVL(c.n_orit_mv,0)) as n_orig_mv2 from (select a1.c_port_code, a1.N_PORT_COST,A1.N_PORT_MV, a1.d_aststat ");
    buf.append(" from T_R_FR_ASTSTAT a1 where a1.c_key_code = 'ZCHJ' and a1.c_port_code =? ");
    buf.append(" and a1.d_aststat = ?) A left join (select substr(c1.c_path, 3, 6) as c_port_code,");
    buf.append(
        " c1.n_orit_cost,c1.n_orit_mv,c1.ffdate from T_D_OD_GZ c1 where TRIM(A0) = '604资产类合计：' ");
    buf.append(
        " and substr(c1.c_path, 3, 6) =? and c1.ffdate = ?) C on a.c_port_code =");
    buf.append(
        " c.c_port_code and a.d_aststat = c.ffdate left join t_p_ab_port cc on a.c_port_code = cc.c_port_code");
    return buf;
  }

  // 资产净值
  private StringBuffer buildZcJz() {
    // ZCJZ section with 4 bind values. The left cost and market value have no NVL, so a null stays
    // null, its difference is null, and the DIFF case falls to 1.
    StringBuffer buf = new StringBuffer();
    buf.append(
        " select cc.c_port_name as c_port_name,'ZCJZ' as c_km_code,'资产净值' as c_km_name,'' as c_dc_code,");
    buf.append(
        " 0.0 as N_AMOUNT,to_number(a.N_PORT_COST) as N_ORIG_COST,to_number(a.N_PORT_MV) as N_ORIG_MV,");
    buf.append(
        " 'ZCJZ' as c_km_code2,'资产净值' as c_km_name2, 0.0 as n_amount2,to_number(NVL(c.n_orit_cost,0)) as n_orig_cost2,");
    buf.append(
        " to_number(NVL(c.n_orit_mv,0)) as n_orig_mv2 from (select a1.c_port_code, a1.N_PORT_COST,A1.N_PORT_MV, a1.d_aststat ");
    buf.append(" from T_R_FR_ASTSTAT a1 where a1.c_key_code = 'ZCJZ' and a1.c_port_code =? ");
    buf.append(" and a1.d_aststat = ?) A left join (select substr(c1.c_path, 3, 6) as c_port_code,");
    buf.append(
        " c1.n_orit_cost,c1.n_orit_mv,c1.ffdate from T_D_OD_GZ c1 where TRIM(A0) = '701基金资产净值：' ");
    buf.append(
        " and substr(c1.c_path, 3, 6) =? and c1.ffdate = ?) C on a.c_port_code = ");
    buf.append(
        " c.c_port_code and a.d_aststat = c.ffdate left join t_p_ab_port cc on a.c_port_code = cc.c_port_code");
    return buf;
  }

  /**
   * Pairs mapped accounts from MD_KM_MAP: B holds the mapping rows for one FJJDM, C the T_D_OD_GZ
   * rows joined on the trimmed A0, and A the T_R_FR_ASTSTAT plus T_R_FR_ASTSTAT_sum rows. appendV2
   * and appendV4 then add the unmatched rows. Bind order: FJJDM, C's portfolio and date, A's two
   * portfolio/date pairs, then 3 for appendV2 and 9 for appendV4, 19 in total.
   */
  private StringBuffer buildMxKm() {
    StringBuffer buf = new StringBuffer();
    buf.append("SELECT DISTINCT B.FJJDM AS C_PORT_NAME,A.C_KM_CODE,A.C_KM_NAME,'' AS C_DC_CODE,");
    // Amounts, costs and market values are multiplied by N_WAY, so the stored sign factor is
    // applied on the left side only.
    buf.append(" (A.N_AMOUNT * A.N_WAY) AS N_AMOUNT,(A.N_ORIG_COST * A.N_WAY) AS N_ORIG_COST,");
    buf.append(" (A.N_ORIG_MV * A.N_WAY)  AS N_ORIG_MV,TRIM(C.A0) AS C_KM_CODE2,TRIM(C.A1) AS C_KM_NAME2,");
    // The right-side figures are text. Null, blank, or anything containing a percent sign maps to
    // 0, and anything else goes through TO_NUMBER, which fails on other non-numeric text.
    buf.append(" CASE WHEN TRIM(C.N_AMOUNT) IS NULL OR TRIM(C.N_AMOUNT) = '' OR ");
    buf.append(" instr(TRIM(C.N_AMOUNT),'%')>0 THEN 0 ELSE TO_NUMBER(TRIM(C.N_AMOUNT)) END AS N_AMOUNT2,");
    buf.append(" CASE WHEN TRIM(C.N_ORIT_COST) IS NULL OR TRIM(C.N_ORIT_COST) = '' OR ");
    buf.append(" instr(TRIM(C.N_ORIT_COST),'%')>0 THEN 0 ELSE TO_NUMBER(TRIM(C.N_ORIT_COST)) END AS N_ORIG_COST2,");
    buf.append(" CASE WHEN TRIM(C.N_ORIT_MV) IS NULL OR TRIM(C.N_ORIT_MV) = '' OR  ");
    buf.append(" instr(TRIM(C.N_ORIT_MV),'%')>0 THEN 0 ELSE TO_NUMBER(TRIM(C.N_ORIT_MV)) END AS N_ORIG_MV2 ");
    buf.append(" FROM (SELECT * FROM MD_KM_MAP M WHERE FJJDM =?) B ");
    buf.append(
        " LEFT JOIN (SELECT * FROM T_D_OD_GZ WHERE SUBSTR(C_PATH, 3, instr(C_PATH,'.') - instr(C_PATH,'Z') - 1) =? AND FFDATE = ?) C ");
    buf.append(
        " ON B.FACCTCODE = TRIM(C.A0) /* AND B.FYEAR = TO_CHAR(C.D_DATE,'yyyy') */ ");
    buf.append(
        " /*AND C.D_DATE = ? AND SUBSTR(C.C_PATH, 3, 6) =?*/ ");
    // Rows whose c_dai_code is ZQTZ_YZJ report their cost as market value; all other rows keep
    // N_ORIG_MV.
    buf.append(
        " LEFT JOIN (SELECT a1.C_KM_CODE,a1.C_KM_NAME,a1.N_AMOUNT,a1.N_WAY,a1.N_ORIG_COST,decode(a1.c_dai_code,'ZQTZ_YZJ',a1.N_ORIG_COST,a1.N_ORIG_MV) as N_ORIG_MV, a2.C_PORT_NAME FROM T_R_FR_ASTSTAT a1 ");
    buf.append(" LEFT JOIN T_P_AB_PORT a2 ON a1.C_PORT_CODE = a2.c_port_code WHERE a1.C_PORT_CODE =? ");
    buf.append(" AND a1.d_aststat = ? AND C_NAV_TYPE <> 'TOTAL' AND C_NAV_TYPE <> 'TOTAL_ALL' ");
    buf.append(
        " UNION SELECT a1.C_KM_CODE,a1.C_KM_NAME,a1.N_AMOUNT,a1.N_WAY,a1.N_ORIG_COST,a1.N_ORIG_MV, a2.C_PORT_NAME ");
    buf.append(
        " FROM T_R_FR_ASTSTAT_sum a1 LEFT JOIN T_P_AB_PORT a2 ON a1.C_PORT_CODE = a2.c_port_code ");
    buf.append("  WHERE a1.C_PORT_CODE =? AND a1.D_ASTSTAT = ? ");
    buf.append(" ) A ON A.C_KM_CODE = ");
    // Mapping codes may hold one template token that is replaced by a column of the same mapping
    // row. Example: K<SEC> with C_SEC_CODE S1 matches A.C_KM_CODE KS1. Tokens are tested in order,
    // and only the first one found is replaced.
    buf.append(
        " case when instr(B.C_KM_CODE,'<SEC>') > 0 then REPLACE(B.C_KM_CODE, '<SEC>', B.C_SEC_CODE) ");
    buf.append(
        " when instr(B.C_KM_CODE,'<FEE>') > 0 then REPLACE(B.C_KM_CODE, '<FEE>', B.C_FEE_CODE) ");
    buf.append(
        " when instr(B.C_KM_CODE,'<CA>') > 0 then REPLACE(B.C_KM_CODE, '<CA>', B.C_CA_CODE) ");
    buf.append(
        " when instr(B.C_KM_CODE,'<TD_CHAN>') > 0 then REPLACE(B.C_KM_CODE, '<TD_CHAN>', B.C_TD_CHAN_CODE) ELSE B.C_KM_CODE END ");
    // Keeps a row when either side found a code, so one-sided mapped rows still show.
    buf.append(
        " WHERE A.C_KM_CODE is NOT null or TRIM(C.A0) is not null ");

    // appendV2 and appendV4 add their own placeholders after this part, so their call order fixes
    // the bind order.
    appendV2(buf);

    appendV4(buf);

    buf.append(" ) ");
    return buf;
  }

  /**
   * 将母基金里面的有但是中台里面没的明细科目显示在 前台 过账表上
   */


  private void appendV2(StringBuffer buf) {

    // Adds T_D_OD_GZ rows for the portfolio and date that have no MD_KM_MAP entry, with blank
    // codes and zero figures on the left. It binds 3 values: path portfolio, date, FJJDM.
    buf.append(" UNION ");
    buf.append(
        " SELECT distinct TRIM(SUBSTR(C_PATH, 3, instr(C_PATH,'.') - instr(C_PATH,'Z') - 1)) AS C_PORT_NAME, ");
    buf.append(
        " '' AS C_KM_CODE,'' AS C_KM_NAME,'' AS C_DC_CODE,0 AS N_AMOUNT,0 AS N_ORIG_COST, ");
    buf.append(
        " 0 AS N_ORIG_MV,TRIM(C.A0) AS C_KM_CODE2,TRIM(C.A1) AS C_KM_NAME2,");
    buf.append(
        " CASE WHEN TRIM(C.N_AMOUNT) IS NULL OR TRIM(C.N_AMOUNT) = '' OR ");
    buf.append(
        " instr(TRIM(C.N_AMOUNT),'%')>0 THEN 0 ELSE TO_NUMBER(TRIM(C.N_AMOUNT)) END AS N_AMOUNT2,");
    buf.append(
        " CASE WHEN TRIM(C.N_ORIT_COST) IS NULL OR TRIM(C.N_ORIT_COST) = '' OR ");
    buf.append(
        " instr(TRIM(C.N_ORIT_COST),'%')>0 THEN 0 ELSE TO_NUMBER(TRIM(C.N_ORIT_COST)) END AS N_ORIG_COST2,");
    buf.append(
        " CASE WHEN TRIM(C.N_ORIT_MV) IS NULL OR TRIM(C.N_ORIT_MV) = '' OR  ");
    buf.append(
        " instr(TRIM(C.N_ORIT_MV),'%')>0 THEN 0 ELSE TO_NUMBER(TRIM(C.N_ORIT_MV)) END AS N_ORIG_MV2 ");
    buf.append("from (select  *  from T_D_OD_GZ a where SUBSTR(C_PATH, 3, instr(C_PATH,'.') - instr(C_PATH,'Z') - 1) = ?");
    // The comparison is between strings: the first two characters of the trimmed A0 must sort
    // before 6.
    buf.append(" AND FFDATE = ? and SUBSTR(TRIM(a.A0), 1, 2) < '6' and not exists ");
    buf.append(" (SELECT FACCTCODE FROM MD_KM_MAP M WHERE m.FJJDM = ? and m.facctcode=trim(a.a0))) c ");

  }

  /**
   * 将前台表上多出来的列显示在 母基金过账表上
   */


  private void appendV4(StringBuffer buf) {
    // Adds left-side rows whose code does not appear among the codes the mapping resolves to, with
    // blank codes and zeros on the right. It binds 9 values: two portfolio/date pairs, then FJJDM
    // and two more pairs inside NOT IN.
    buf.append(" union SELECT distinct A.C_PORT_NAME AS C_PORT_NAME, ");
    buf.append(" A.C_KM_CODE,A.C_KM_NAME,'' AS C_DC_CODE, ");
    buf.append(
        " (A.N_AMOUNT * A.N_WAY) AS N_AMOUNT,(A.N_ORIG_COST * A.N_WAY) AS N_ORIG_COST,(A.N_ORIG_MV * A.N_WAY) AS N_ORIG_MV, ");
    buf.append(
        " '' AS C_KM_CODE2,'' AS C_KM_NAME2,0 AS N_AMOUNT2,0 AS N_ORIG_COST2, 0 AS N_ORIG_MV2 ");
    buf.append(
        " FROM (SELECT a1.C_KM_CODE,a1.C_KM_NAME,a1.N_AMOUNT,a1.N_WAY,a1.N_ORIG_COST,a1.N_ORIG_MV, a2.C_PORT_NAME FROM T_R_FR_ASTSTAT a1 ");
    buf.append(" LEFT JOIN T_P_AB_PORT a2 ON a1.C_PORT_CODE = a2.c_port_code WHERE a1.C_PORT_CODE =? ");
    buf.append(" AND a1.d_aststat = ? AND C_NAV_TYPE <> 'TOTAL' AND C_NAV_TYPE <> 'TOTAL_ALL' ");
    buf.append(
        " UNION SELECT a1.C_KM_CODE,a1.C_KM_NAME,a1.N_AMOUNT,a1.N_WAY,a1.N_ORIG_COST,a1.N_ORIG_MV, a2.C_PORT_NAME ");
    buf.append(
        " FROM T_R_FR_ASTSTAT_sum a1 LEFT JOIN T_P_AB_PORT a2 ON a1.C_PORT_CODE = a2.c_port_code ");
    buf.append(" WHERE a1.C_PORT_CODE =? AND a1.D_ASTSTAT = ? ) A ");
    // The NOT IN list is rebuilt from the same mapping join as buildMxKm, including the
    // template-token replacement.
    buf.append(" WHERE A.C_KM_CODE NOT IN ( ");
    buf.append(
        " SELECT DISTINCT A.C_KM_CODE FROM (SELECT * FROM MD_KM_MAP M WHERE FJJDM =?) B");
    buf.append(
        " LEFT JOIN (SELECT a1.C_KM_CODE,a1.C_KM_NAME,a1.N_AMOUNT,a1.N_WAY,a1.N_ORIG_COST,a1.N_ORIG_MV, a2.C_PORT_NAME FROM T_R_FR_ASTSTAT a1 ");
    buf.append(" LEFT JOIN T_P_AB_PORT a2 ON a1.C_PORT_CODE = a2.c_port_code WHERE a1.C_PORT_CODE =? ");
    buf.append(" AND a1.d_aststat = ? AND C_NAV_TYPE <> 'TOTAL' AND C_NAV_TYPE <> 'TOTAL_ALL' ");
    buf.append(
        " UNION SELECT a1.C_KM_CODE,a1.C_KM_NAME,a1.N_AMOUNT,a1.N_WAY,a1.N_ORIG_COST,a1.N_ORIG_MV, a2.C_PORT_NAME ");
    buf.append(
        " FROM T_R_FR_ASTSTAT_sum a1 LEFT JOIN T_P_AB_PORT a2 ON a1.C_PORT_CODE = a2.c_port_code ");
    buf.append(
        "  WHERE a1.C_PORT_CODE =? AND a1.D_ASTSTAT = ? ");
    buf.append(" ) A ON A.C_KM_CODE = ");
    buf.append(
        " case when instr(B.C_KM_CODE,'<SEC>') > 0 then REPLACE(B.C_KM_CODE, '<SEC>', B.C_SEC_CODE) ");
    buf.append(
        " when instr(B.C_KM_CODE,'<FEE>') > 0 then REPLACE(B.C_KM_CODE, '<FEE>', B.C_FEE_CODE) ");
    buf.append(
        " when instr(B.C_KM_CODE,'<CA>') > 0 then REPLACE(B.C_KM_CODE, '<CA>', B.C_CA_CODE) ");
    buf.append(
        " when instr(B.C_KM_CODE,'<TD_CHAN>') > 0 then REPLACE(B.C_KM_CODE, '<TD_CHAN>', B.C_TD_CHAN_CODE) ELSE B.C_KM_CODE END ");
    // This filter keeps nulls out of the NOT IN list. A single null there would make NOT IN reject
    // every row.
    buf.append(
        " WHERE A.C_KM_CODE is NOT null ");
  }

  // 获取查询返回的总个数 的 sql
  public String getDetailDataCountSql(String assCode, String dDate, String showType)
      throws Exception {

    // COUNT(*) runs over the whole UNION ALL result, so the ignore-list and null-code filters also
    // limit the total.
    StringBuffer buf = new StringBuffer();
    // Binds the 20 placeholders of getDetailDataSql, in the same order, so the total counts the
    // rows that the detail query lists.
    buf.append(" SELECT COUNT(*) from(");
    buf.append(getDetailDataSql());

    buf.append(")");
    return buf.toString();

  }

  /**
   * These builder hooks return null, so a caller asking this builder for generic insert, update,
   * delete or select SQL gets no statement.
   */
  public String buildInsertSql(DBNameResolver dbNameResolver) {
    return null;
  }

  public String buildUpdateSql(DBNameResolver dbNameResolver) {
    return null;
  }

  public String buildDeleteSql(DBNameResolver dbNameResolver) {
    return null;
  }

  public String buildSelectSql(DBNameResolver dbNameResolver) {
    return null;
  }

  @Override
  public String getTableName(DBNameResolver dbNameResolver) {
    return null;
  }

  @Override
  public String getColumnNameByProperty(DBNameResolver dbNameResolver, String propertyName) {
    // Resolves the property through GzbHdColumnName.valueOf and lets the resolver map it to a
    // column name. It is the only hook here that returns a value.
    return dbNameResolver.getColumnName(GzbHdColumnName.valueOf(propertyName));
  }

  public String getRecycleTableName(DBNameResolver dbNameResolver) {
    return null;
  }

  public String getLogSequenceName(DBNameResolver dbNameResolver) {
    return null;
  }

  @Override
  public String getQueryConditionSql(List<String> paraNameList) throws Exception {
    return null;
  }

  @Override
  public String getQueryConditionCountSql(List<String> paraNameList) throws Exception {
    return null;
  }

  /**
   * 单一母基金被投
   */
  public String queryOldItemCodeData() {
    // Lists right-side items for one date and path portfolio, in that bind order: ffdate first,
    // then the portfolio cut from C_PATH, with nulls in the figures turned to 0.
    StringBuffer buf = new StringBuffer();
    buf.append(" select DISTINCT trim(A0) as A0,A1, ");
    buf.append(" to_number(NVL(N_AMOUNT,0)) as N_AMOUNT2, ");
    buf.append(" to_number(NVL(N_ORIT_COST,0)) as N_ORIG_COST2, ");
    buf.append(" to_number(NVL(N_ORIT_MV,0)) as N_ORIG_MV2, ");
    buf.append(" case when instr(a0,'——') > 0 then 0 else 1 end as aa,a11 ");
    buf.append(" FROM T_D_OD_GZ");
    // AND binds tighter than OR, so a row qualifies if A1 is HJ, or its A0 starts above 7 with the
    // given C_USER, or a11 and A10 match the totals marker.
    buf.append(
        " WHERE ((A1 = 'HJ' OR SUBSTR(A0,1,1) > '7' AND C_USER = 'sysdbo') or (a11 = '合计' AND A10 = ' ')) and ffdate = ? and SUBSTR(C_PATH, 3, instr(C_PATH,'.') - instr(C_PATH,'Z') - 1) = ? ");
    // Sorts by the first three characters of A0; within the same prefix, rows without the double
    // dash (aa=1) come before those with it.
    buf.append(" order by SUBSTR(A0,0,3) ,aa DESC ");
    return buf.toString();
  }

  /**
   * 单一底层被投
   */
  public String queryNewItemCodeData() {
    // Lists left-side rows of type TOTAL or TOTAL_ALL, ordered by c_km_code, with null figures
    // turned to 0.
    StringBuffer buf = new StringBuffer();
    buf.append(" select c_key_code,c_key_name, ");
    buf.append(" to_number(NVL(N_AMOUNT,0)) as N_AMOUNT, ");
    buf.append(" to_number(NVL(N_port_COST,0)) as N_ORIG_COST, ");
    buf.append(" to_number(NVL(N_port_MV,0)) as N_ORIG_MV ");
    buf.append(" FROM T_R_FR_ASTSTAT");
    // Bind the date before the portfolio, the reverse of the portfolio-then-date order used by the
    // comparison queries.
    buf.append(
        " WHERE c_nav_type in ('TOTAL','TOTAL_ALL') and d_aststat = ? and c_port_code = ? ");
    buf.append(" order by c_km_code ");
    return buf.toString();
  }
}
