/*
 * Builds Oracle-style SQL that compares balances in T_F_BM_BAL (side A) with T_D_OD_YE (side C)
 * for one port and date, with MD_KM_MAP pairing the two sides' subject codes. getDetailDataSql
 * writes the branch for mapped rows, then calls appendV2 and appendV4 to UNION in rows found on
 * only one side. It wraps all three in an outer query that drops pairs listed in t_d_km_ignore.
 * Each branch emits the same sixteen columns in the same order, as UNION requires. Apart from
 * getColumnNameByProperty, every other builder method here returns null.
 */
package com.brabelor.elecreco.zwhd.vb.dao;

import com.brabelor.framework.api.mvc.dao.sql.DBNameResolver;
import com.brabelor.framework.api.mvc.dao.sql.SQLBuilder;

import java.util.List;

public class YEBSqlBuilder implements SQLBuilder {

    /**
     * The result has 20 positional placeholders, bound in text order: the main branch, then
     * appendV2, then appendV4, then the ignore filter. Reordering the appends changes the binding
     * order.
     */
    public String getDetailDataSql() throws Exception {
        StringBuffer buf = new StringBuffer();
        // This parenthesis wraps all three UNION branches so the ignore filter applies to their
        // combined rows under the alias yeb; the final " ) yeb" append closes it.
        buf.append(" select * from (");
        buf.append(" SELECT DISTINCT TRIM(FJJDM) AS C_PORT_CODE,  A.C_KM_CODE, ");
        buf.append(" A.C_KM_NAME, ");
        buf.append(" '' AS C_DC_CODE, ");
        buf.append(" A.N_AMOUNT, ");
        buf.append(" A.N_ORIG_MONEY, ");
        buf.append(" A.N_PORT_MONEY, ");
        buf.append(" C.FACCTCODE AS C_KM_CODE2, ");
        buf.append(" C.FACCTNAME AS C_KM_NAME2, ");
        buf.append(" NVL(C.FAENDBAL, 0) AS N_AMOUNT2, ");
        buf.append(" NVL(C.FENDBAL, 0) AS N_ORIG_MONEY2, ");
        buf.append(" NVL(C.FBENDBAL, 0) AS N_PORT_MONEY2, ");
        // Each difference is A minus C, and NVL counts a missing side as 0; e.g. N_AMOUNT 150
        // against FAENDBAL 100 gives 50.
        buf.append(" NVL(A.N_AMOUNT,0) - NVL(C.FAENDBAL, 0) AS N_AMOUNT_DIFF, ");
        buf.append(" NVL(A.N_PORT_MONEY,0) - NVL(C.FBENDBAL, 0) AS N_PORT_MONEY_DIFF, ");
        buf.append(" NVL(A.N_ORIG_MONEY,0) - NVL(C.FENDBAL, 0) AS N_ORIG_MONEY_DIFF, ");
        // DIFF is 1 when exactly one side has a subject code, 0 when all three differences are
        // zero, and otherwise 1; e.g. amounts 100/100 and 5/5 with port money 7/8 give a port
        // difference of -1, so DIFF is 1.
        buf.append(" CASE when A.C_KM_CODE is null and C.FACCTCODE is not null then 1 when A.C_KM_CODE is not null and C.FACCTCODE is  null then 1 ");
        buf.append(" WHEN NVL(A.N_AMOUNT,0) - NVL(C.FAENDBAL, 0) = 0 AND NVL(A.N_ORIG_MONEY,0) - NVL(C.FENDBAL, 0) =0 ");
        buf.append(" and NVL(A.N_PORT_MONEY,0) - NVL(C.FBENDBAL, 0) = 0 then 0 else 1 end DIFF ");
        // B drives the join with every mapping row for the port and year, and both LEFT JOINs keep
        // B rows whether or not a side matched.
        buf.append(" FROM (SELECT * FROM MD_KM_MAP WHERE TRIM(FJJDM) = ? and FYEAR = ?) B ");
        buf.append(" LEFT JOIN ");
        // The port is read from C_PATH as the characters from position 3 up to the first '.', e.g.
        // 'AB123.X' has its '.' at 6, so the length is 3 and the result is '123'.
        buf.append(" (select * from T_D_OD_YE where D_DATE = ? and substr(C_PATH, 3, instr(C_PATH, '.')-3) =? and c_cfg_code = 'YE')  C ");
        buf.append(" ON B.FACCTCODE = TRIM(C.FACCTCODE) ");
        // The aliases give A the N_AMOUNT, N_ORIG_MONEY and N_PORT_MONEY names that the select
        // list and the difference columns use.
        buf.append(" LEFT JOIN (select a1.*,a1.N_A_BAL AS N_AMOUNT,a1.n_m_bal as N_ORIG_MONEY,a1.n_pm_bal as N_PORT_MONEY from T_F_BM_BAL a1 left join  T_P_AB_PORT a2 on a1.c_port_code = a2.c_port_code where a1.D_BAL = ? and a1.c_port_code =?) A ");
        // The first WHEN whose token appears wins, so only that token is replaced; e.g.
        // '1102<SEC>' with C_SEC_CODE '600' becomes '1102600', and a code holding two tokens gets
        // only the earlier-listed one replaced.
        buf.append(" ON A.C_KM_CODE = case when instr(B.C_KM_CODE,'<SEC>') > 0 then REPLACE(B.C_KM_CODE, '<SEC>', B.C_SEC_CODE) ");
        buf.append(" when instr(B.C_KM_CODE,'<FEE>') > 0 then REPLACE(B.C_KM_CODE, '<FEE>', B.C_FEE_CODE) ");
        buf.append(" when instr(B.C_KM_CODE,'<CA>') > 0 then REPLACE(B.C_KM_CODE, '<CA>', B.C_CA_CODE) ");
        buf.append(" when instr(B.C_KM_CODE,'<TD_CHAN>') > 0 then REPLACE(B.C_KM_CODE, '<TD_CHAN>', B.C_TD_CHAN_CODE) ");
        buf.append(" when instr(B.C_KM_CODE, '<PORT_CLS>') > 0 then REPLACE(B.C_KM_CODE, '<PORT_CLS>', B.C_PORT_CLS_CODE) ");
        buf.append("ELSE B.C_KM_CODE END ");
        // Drops mapping rows that matched neither side.
        buf.append(" WHERE  A.C_KM_CODE IS NOT NULL OR C.FACCTCODE IS NOT NULL ");
        // appendV4 leaves its NOT IN parenthesis open and relies on the " ) " append that follows,
        // so it has to stay last.
        appendV2(buf);
        appendV4(buf);
        buf.append(" ) ");
        buf.append(" ) yeb");

        // A row is dropped only when both its C_KM_CODE and C_KM_CODE2 match the same ignore entry
        // for the bound year and port.
        buf.append(" where not exists ");
        buf.append(" (");
        buf.append(" select 1 from t_d_km_ignore tdki");
        buf.append(" where yeb.C_KM_CODE = tdki.C_KM_CODE");
        buf.append(" and yeb.C_KM_CODE2 = tdki.facctcode");
        buf.append(" and tdki.c_year = ?");
        buf.append(" and tdki.c_port_code = ?");
        buf.append(" )");

        return buf.toString();
    }

    // Rows present in T_D_OD_YE without a mapped counterpart
    private void appendV2(StringBuffer buf) {
        buf.append(" UNION ");
        buf.append(" SELECT DISTINCT TRIM(substr(A.C_PATH,3,instr(A.C_PATH,'.')-3)) AS C_PORT_CODE, ");
        buf.append(" '' AS C_KM_CODE, '' AS C_KM_NAME, '' AS C_DC_CODE, 0 AS N_AMOUNT,");
        buf.append(" 0 AS N_ORIG_MONEY, 0 AS N_PORT_MONEY, A.FACCTCODE AS C_KM_CODE2, A.FACCTNAME AS C_KM_NAME2,");
        buf.append(" NVL(A.FAENDBAL, 0) AS N_AMOUNT2, NVL(A.FENDBAL, 0) AS N_ORIG_MONEY2, ");
        buf.append(" NVL(A.FBENDBAL, 0) AS N_PORT_MONEY2, 0 - NVL(A.FAENDBAL, 0) AS N_AMOUNT_DIFF,");
        buf.append(" 0 - NVL(A.FBENDBAL, 0) AS N_PORT_MONEY_DIFF, 0 - NVL(A.FENDBAL, 0) AS N_ORIG_MONEY_DIFF,1 as DIFF ");
        buf.append(" FROM (select * from T_D_OD_YE where D_DATE = ? and substr(C_PATH, 3, instr(C_PATH, '.')-3) =? AND C_CFG_CODE = 'YE') A");
        buf.append(" WHERE A.FACCTCODE  NOT IN ");
        buf.append(" (SELECT DISTINCT C.FACCTCODE AS C_KM_CODE2");
        buf.append(" FROM (SELECT * FROM MD_KM_MAP WHERE TRIM(FJJDM) =? and FYEAR = ?) B ");
        buf.append(" LEFT JOIN");
        buf.append(" (select * from T_D_OD_YE where D_DATE = ? and substr(C_PATH, 3, instr(C_PATH, '.')-3) =? AND C_CFG_CODE = 'YE') C ");
        buf.append(" ON B.FACCTCODE = TRIM(C.FACCTCODE)");
        // Keeping NULLs out of the NOT IN list matters, because a single NULL there would make NOT
        // IN true for no row.
        buf.append(" WHERE  C.FACCTCODE IS NOT NULL) ");

    }

    // Rows present in T_F_BM_BAL without a mapped counterpart
    private void appendV4(StringBuffer buf) {
        buf.append(" union SELECT DISTINCT  A.C_PORT_CODE AS C_PORT_CODE, A.C_KM_CODE AS C_KM_CODE, ");
        buf.append(" A.C_KM_NAME AS C_KM_NAME,'' AS C_DC_CODE,A.N_AMOUNT AS N_AMOUNT,A.N_ORIG_MONEY AS N_ORIG_MONEY, ");
        buf.append(" A.N_PORT_MONEY AS N_PORT_MONEY, '' AS C_KM_CODE2,'' AS C_KM_NAME2, 0 AS N_AMOUNT2, ");
        buf.append(" 0 AS N_ORIG_MONEY2,0 AS N_PORT_MONEY2,NVL(A.N_AMOUNT, 0) AS N_AMOUNT_DIFF, ");
        buf.append(" NVL(A.N_PORT_MONEY, 0) AS N_PORT_MONEY_DIFF, NVL(A.N_ORIG_MONEY, 0) AS N_ORIG_MONEY_DIFF,1 as Diff ");

        buf.append(" From (select a1.*,a1.N_A_BAL AS N_AMOUNT,a1.n_m_bal as N_ORIG_MONEY,a1.n_pm_bal as N_PORT_MONEY  from T_F_BM_BAL a1 left join T_P_AB_PORT a2 on a1.c_port_code = a2.c_port_code ");
        buf.append(" where a1.D_BAL = ? and a1.c_port_code =?) A ");

        buf.append(" WHERE A.C_KM_CODE NOT IN ( ");

        buf.append(" SELECT A.C_KM_CODE FROM (SELECT * FROM MD_KM_MAP WHERE TRIM(FJJDM) =? and FYEAR = ?) B ");
        buf.append(" LEFT JOIN (select a1.*,a1.N_A_BAL AS N_AMOUNT,a1.n_m_bal as N_ORIG_MONEY,a1.n_pm_bal as N_PORT_MONEY  from T_F_BM_BAL a1 left join  T_P_AB_PORT a2 on a1.c_port_code = a2.c_port_code where a1.D_BAL = ? and a1.c_port_code =?) A ");
        buf.append(" ON A.C_KM_CODE = case when instr(B.C_KM_CODE,'<SEC>') > 0 then REPLACE(B.C_KM_CODE, '<SEC>', B.C_SEC_CODE) ");
        buf.append(" when instr(B.C_KM_CODE,'<FEE>') > 0 then REPLACE(B.C_KM_CODE, '<FEE>', B.C_FEE_CODE) ");
        buf.append(" when instr(B.C_KM_CODE,'<CA>') > 0 then REPLACE(B.C_KM_CODE, '<CA>', B.C_CA_CODE) ");
        buf.append(" when instr(B.C_KM_CODE,'<TD_CHAN>') > 0 then REPLACE(B.C_KM_CODE, '<TD_CHAN>', B.C_TD_CHAN_CODE) ");
        buf.append(" when instr(B.C_KM_CODE, '<PORT_CLS>') > 0 then REPLACE(B.C_KM_CODE, '<PORT_CLS>', B.C_PORT_CLS_CODE) ELSE B.C_KM_CODE END ");
        // As in appendV2, this keeps NULLs out of the NOT IN list.
        buf.append(" WHERE  A.C_KM_CODE IS NOT NULL ");
    }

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
        // valueOf is case-sensitive and throws IllegalArgumentException for an unknown name:
        // "c_PORT_CODE" resolves, but "C_PORT_CODE" throws.
        return dbNameResolver.getColumnName(YebHdColumnName.valueOf(propertyName));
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
}
