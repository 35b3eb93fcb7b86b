/*
 * Stores and reads account-check results for a check plan and date, with subject amounts held in
 * KmChkRes and KmQuery beans. exeKmCheck and insertKmChkResMerge clear the plan/date detail rows
 * with delDbKmRes and insert new rows on one connection with auto-commit off, so the delete and
 * the inserts are committed together. Each then returns getKmQuery for the same plan and date.
 * exeKmCheck and exeKmMerge fetch inner amounts per external subject code through getAllKM and
 * getMergeMoney, and each of those calls opens its own connection. The other methods are single
 * queries that map rows to beans, or deletes, and each one opens and releases its own connection.
 */
package com.brabelor.fina.sc.kmchkres.dao;

import com.brabelor.fina.sc.kmchkmap.pojo.KMChkMap;
import com.brabelor.fina.sc.kmchkres.pojo.KmQuery;
import com.brabelor.framework.api.common.co.BasePojo;
import com.brabelor.framework.api.database.DbPool;
import com.brabelor.framework.api.database.ResultSetTools;
import com.brabelor.framework.api.exception.DataAccessException;
import com.brabelor.framework.api.exception.YssRuntimeException;
import com.brabelor.framework.api.mvc.dao.GeneralDao;
import com.brabelor.framework.api.mvc.dao.sql.SQLBuilder;
import com.brabelor.framework.api.mvc.dao.sql.SqlUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kmchk.pojo.KMChk;

import kmchkres.pojo.KmChkRes;

public class KmChkResDao extends GeneralDao {
    /**
     * The same builder object handed to the superclass, held under its concrete type so the
     * check-specific SQL getters can be called; the constructor cast throws ClassCastException if
     * any other SQLBuilder is passed.
     */
    private KmChkResSqlBuilder kmChkResSqlBuilder;

    public KmChkResDao(DbPool pool, SQLBuilder sqlBuilder) {
        super(pool, sqlBuilder);
        kmChkResSqlBuilder = (KmChkResSqlBuilder) sqlBuilder;
    }

    /**
     * <p>Description:执行科目核对方法</p>
     * @param dataList
     * @param portCode
     * @param planCode
     * @param checkDate
     * @return List<BasePojo>
     */
    public List<BasePojo> exeKmCheck(List<BasePojo> dataList, String portCode, String planCode, String checkDate) {
        List<BasePojo> desList = new ArrayList<BasePojo>();
        Connection conn = null;
        PreparedStatement pstmt = null;
        String kmCodeEx = "";
        String insertChkSql = "";
        try {
            conn = loadNewConnection();
            conn.setAutoCommit(false);
            insertChkSql = kmChkResSqlBuilder.getInsertChkResult();
            // The delete runs on the transactional connection, so if an insert fails, the old rows
            // are not removed either, because commit is never reached.
            delDbKmRes(planCode, checkDate, conn);
            for (BasePojo basePojo : dataList) {
                KmChkRes kmChkRes = (KmChkRes) basePojo;
                kmCodeEx = kmChkRes.getC_KM_CODE_EX();
                // getAllKM runs on a separate connection, so it reads outside this transaction.
                List<KmChkRes> insList = getAllKM(portCode, planCode, checkDate, kmCodeEx);
                // These external amounts are read once per input row and written onto every
                // inner-subject row found for that external code; a null amount throws
                // NullPointerException at toString and ends up wrapped in DataAccessException.
                BigDecimal MoneyEx = kmChkRes.getN_MONEY_EX();
                BigDecimal DebitEx = kmChkRes.getN_DEBIT_EX();
                BigDecimal CreditEx = kmChkRes.getN_CREDIT_EX();
                // An external code with no inner subjects writes no rows, and the statement is not
                // re-prepared for it.
                if (insList != null && !insList.isEmpty()) {
                    // Closes the statement prepared for the previous external code before
                    // preparing a new one; on the first pass pstmt is still null.
                    closeStatementFinal(pstmt);
                    pstmt = conn.prepareStatement(insertChkSql);
                    for (KmChkRes kmChkResult : insList) {
                        pstmt.setString(1, planCode);//核算计划代码
                        pstmt.setString(2, checkDate);//核对日期
                        pstmt.setString(3, portCode);//基金代码
                        pstmt.setString(4, kmChkResult.getC_KM_CODE_IN());//内部科目代码
                        pstmt.setString(5, kmCodeEx);//外部科目代码
                        pstmt.setString(6, "OTM");//核对方式
                        // The BigDecimal goes to a double through its string form, e.g. 1234.50
                        // becomes "1234.50" and then 1234.5; precision beyond a double is lost
                        // here.
                        pstmt.setDouble(7, Double.parseDouble(kmChkResult.getN_MONEY_IN().toString()));
                        pstmt.setDouble(8, Double.parseDouble(kmChkResult.getN_DEBIT_IN().toString()));
                        pstmt.setDouble(9, Double.parseDouble(kmChkResult.getN_CREDIT_IN().toString()));
                        pstmt.setDouble(10, Double.parseDouble(MoneyEx.toString()));
                        pstmt.setDouble(11, Double.parseDouble(DebitEx.toString()));
                        pstmt.setDouble(12, Double.parseDouble(CreditEx.toString()));
                        // The three difference columns are written as 0 in this path, unlike
                        // insertKmChkResMerge, which takes them from the bean.
                        pstmt.setDouble(13, 0.0);
                        pstmt.setDouble(14, 0.0);
                        pstmt.setDouble(15, 0.0);
                        pstmt.execute();
                    }
                }
            }
            // Commits the delete and all inserts as one unit, then restores auto-commit before the
            // connection is released.
            conn.commit();
            conn.setAutoCommit(true);
            // Runs after the commit, so the query sees the rows just written.
            desList = getKmQuery(planCode, checkDate);
            return desList;
        } catch (Exception e) {
            // On failure the connection is passed to endTransFinal with true before the exception
            // is rethrown; commit was never reached.
            endTransFinal(conn, true);
            if (e instanceof YssRuntimeException) {
                throw (DataAccessException) e;
            } else {
                throw new DataAccessException(e);
            }
        } finally {
            closeStatementFinal(pstmt);
            releaseConnection(conn);
        }
    }

    /**
     * <p>Description：向明细表插入数据</p>
     * @param dataList
     * @param planCode
     * @param portCode
     * @param checkDate
     * @return List<BasePojo>
     */
    public List<BasePojo> insertKmChkResMerge(List<BasePojo> dataList, String planCode, String portCode, String checkDate) {
        List<BasePojo> desList = new ArrayList<BasePojo>();
        Connection conn = null;
        String interMergesql = "";
        PreparedStatement pstmt = null;
        try {
            conn = loadNewConnection();
            conn.setAutoCommit(false);
            //删除原有数据
            interMergesql = kmChkResSqlBuilder.getInsertChkResult();
            delDbKmRes(planCode, checkDate, conn);
            // A null or empty list still deletes and commits, so the plan/date ends up with no
            // detail rows.
            if (dataList != null && !dataList.isEmpty()) {
                // Prepared once and reused for every row, since each bean supplies all fifteen
                // values itself.
                pstmt = conn.prepareStatement(interMergesql);
                for (BasePojo basePojo : dataList) {
                    KmChkRes kmChkRes = (KmChkRes) basePojo;
                    pstmt.setString(1, planCode);//核算计划代码
                    pstmt.setString(2, checkDate);//核对日期
                    pstmt.setString(3, portCode);//基金代码
                    // Unlike exeKmCheck, inner and external codes and all amounts, including the
                    // three differences, come from the same bean; any null amount throws
                    // NullPointerException and is wrapped.
                    pstmt.setString(4, kmChkRes.getC_KM_CODE_IN());//内部科目代码
                    pstmt.setString(5, kmChkRes.getC_KM_CODE_EX());//外部科目代码
                    pstmt.setString(6, "OTM");//核对方式
                    pstmt.setDouble(7, Double.parseDouble(kmChkRes.getN_MONEY_IN().toString()));
                    pstmt.setDouble(8, Double.parseDouble(kmChkRes.getN_DEBIT_IN().toString()));
                    pstmt.setDouble(9, Double.parseDouble(kmChkRes.getN_CREDIT_IN().toString()));
                    pstmt.setDouble(10, Double.parseDouble(kmChkRes.getN_MONEY_EX().toString()));
                    pstmt.setDouble(11, Double.parseDouble(kmChkRes.getN_DEBIT_EX().toString()));
                    pstmt.setDouble(12, Double.parseDouble(kmChkRes.getN_CREDIT_EX().toString()));
                    pstmt.setDouble(13, Double.parseDouble(kmChkRes.getN_DIFF_MONEY().toString()));
                    pstmt.setDouble(14, Double.parseDouble(kmChkRes.getN_DIFF_DEBIT().toString()));
                    pstmt.setDouble(15, Double.parseDouble(kmChkRes.getN_DIFF_CREDIT().toString()));
                    pstmt.execute();
                }

            }
            conn.commit();
            conn.setAutoCommit(true);
            // Reads back the committed rows; the result is returned after the finally block has
            // released the connection.
            desList = getKmQuery(planCode, checkDate);
        } catch (Exception e) {
            endTransFinal(conn, true);
            if (e instanceof YssRuntimeException) {
                throw (DataAccessException) e;
            } else {
                throw new DataAccessException(e);
            }
        } finally {
            closeStatementFinal(pstmt);
            releaseConnection(conn);
        }
        return desList;
    }

    /**
     * <p>Description：删除原有的对账明细数据</p>
     * @param planCode
     * @param checkDate
     * @param conn void
     */
    private void delDbKmRes(String planCode, String checkDate, Connection conn) {
        // Takes the caller's connection and does not commit, so the delete belongs to the caller's
        // transaction; the caller must commit or end it.
        String delSql = "";
        PreparedStatement pstmt = null;
        try {
            delSql = kmChkResSqlBuilder.delDbKmResSql();
            pstmt = conn.prepareStatement(delSql);
            // Parameters bind in the order plan code, then check date.
            pstmt.setString(1, planCode);
            pstmt.setString(2, checkDate);
            pstmt.execute();
        } catch (Exception ex) {
            throw new DataAccessException("删除科目对账结果明细失败：" + ex.getMessage(), ex);
        } finally {
            closeStatementFinal(pstmt);
        }
    }

    /**
     * <p>Description:删除原有的前台显示数据</p>
     * @param planCode
     * @param checkDate
     */
    public void delBeforeCheckResult(String planCode, String checkDate) {
        // Opens its own connection and commits the delete itself, unlike delDbKmRes.
        String delSql = "";
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            conn = loadNewConnection();
            delSql = kmChkResSqlBuilder.delBeforeCheckResultSql();
            pstmt = conn.prepareStatement(delSql);
            pstmt.setString(1, planCode);
            pstmt.setString(2, checkDate);
            pstmt.execute();
            conn.commit();
        } catch (Exception ex) {
            throw new DataAccessException("删除核对确认数据失败：" + ex.getMessage(), ex);
        } finally {
            closeStatementFinal(pstmt);
            releaseConnection(conn);
        }
    }

    /**
     * <p>Description:科目对账查询</p>
     * @param planCode
     * @param checkDate
     * @return List<BasePojo>
     */
    public List<BasePojo> getKmQuery(String planCode, String checkDate) {
        // Resolves the portfolio code for the plan first, then runs the result query with that
        // code.
        Connection conn = null;
        String sql = "";
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<BasePojo> dataList = new ArrayList<BasePojo>();
        ResultSetTools rsTools = null;
        try {
            conn = loadNewConnection();
            String getPortSql = kmChkResSqlBuilder.getParamSql();
            String c_port_code = "";
            pstmt = openPreparedStatement(getPortSql, conn);
            pstmt.setString(1, planCode);
            rs = pstmt.executeQuery();
            // If several rows come back, the last row's setCode wins; if none come back, the empty
            // string is bound as the portfolio code below.
            while (rs.next()) {
                c_port_code = rs.getString("setCode");
            }
            closeResultSetFinal(rs);
            closeStatementFinal(pstmt);
            sql = kmChkResSqlBuilder.getQuerySql();
            pstmt = conn.prepareStatement(sql);
            logger.debug(sql);
            // The eight placeholders repeat the pattern portfolio, date, plan, date twice, so the
            // SQL must keep that order.
            pstmt.setString(1, c_port_code);
            pstmt.setString(2, checkDate);
            pstmt.setString(3, planCode);
            pstmt.setString(4, checkDate);
            pstmt.setString(5, c_port_code);
            pstmt.setString(6, checkDate);
            pstmt.setString(7, planCode);
            pstmt.setString(8, checkDate);
            rs = pstmt.executeQuery();
            rsTools = new ResultSetTools(this.dbNameResolver, this.sqlbuilder);
            while (rs.next()) {
                KmQuery kmQuery = (KmQuery) rsTools.ResultToBean(rs, KmQuery.class);
                // Translates the stored result code for display: "differ" becomes 不一致, "same"
                // becomes 一致, and any other value, null included, becomes an empty string.
                kmQuery.setC_DV_RESULT("differ".equals(kmQuery.getC_DV_RESULT()) ? "不一致" : "same".equals(kmQuery.getC_DV_RESULT()) ? "一致" : "");
                dataList.add(kmQuery);
            }
            return dataList;
        } catch (Exception ex) {
            throw new DataAccessException(ex.getMessage(), ex);
        } finally {
            closeResultSetFinal(rs);
            closeStatementFinal(pstmt);
            releaseConnection(conn);
        }
    }

    /**
     * Returns merged rows for display, mapped to KmQuery by column name through ResultSetTools
     * with no post-processing.
     */
    public List<BasePojo> getKmQueryMerge(String planCode, String setCode, String checkDate) {
        Connection conn = null;
        String sql = "";
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<BasePojo> dataList = new ArrayList<BasePojo>();
        ResultSetTools rsTools = null;
        try {
            conn = loadNewConnection();
            sql = kmChkResSqlBuilder.getMergeMoneySqlToShow();
            pstmt = conn.prepareStatement(sql);
            logger.debug(sql);
            // The sixteen placeholders are bound as plan, set, date, set, date, plan, set, date,
            // set, five dates, plan, set; the SQL from getMergeMoneySqlToShow must match this
            // order exactly.
            pstmt.setString(1, planCode);
            pstmt.setString(2, setCode);
            pstmt.setString(3, checkDate);
            pstmt.setString(4, setCode);
            pstmt.setString(5, checkDate);
            pstmt.setString(6, planCode);
            pstmt.setString(7, setCode);
            pstmt.setString(8, checkDate);
            pstmt.setString(9, setCode);
            pstmt.setString(10, checkDate);
            pstmt.setString(11, checkDate);
            pstmt.setString(12, checkDate);
            pstmt.setString(13, checkDate);
            pstmt.setString(14, checkDate);
            pstmt.setString(15, planCode);
            pstmt.setString(16, setCode);
            rs = pstmt.executeQuery();
            rsTools = new ResultSetTools(this.dbNameResolver, this.sqlbuilder);
            while (rs.next()) {
                KmQuery kmQuery = (KmQuery) rsTools.ResultToBean(rs, KmQuery.class);
                dataList.add(kmQuery);
            }
            return dataList;
        } catch (Exception ex) {
            throw new DataAccessException(ex.getMessage(), ex);
        } finally {
            closeResultSetFinal(rs);
            closeStatementFinal(pstmt);
            releaseConnection(conn);
        }
    }

    /**
     * Like getKmQueryMerge but uses getMergeMoneySqlToShow2 with ten placeholders and copies nine
     * named columns by hand, including N_MONEY_IN_J and N_MONEY_IN_D.
     */
    public List<BasePojo> getKmQueryMerge2(String planCode, String setCode, String checkDate) {
        Connection conn = null;
        String sql = "";
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<BasePojo> dataList = new ArrayList<BasePojo>();
        try {
            conn = loadNewConnection();
            sql = kmChkResSqlBuilder.getMergeMoneySqlToShow2();
            pstmt = conn.prepareStatement(sql);
            logger.debug(sql);
            pstmt.setString(1, planCode);
            pstmt.setString(2, setCode);
            pstmt.setString(3, checkDate);
            pstmt.setString(4, setCode);
            pstmt.setString(5, checkDate);
            pstmt.setString(6, planCode);
            pstmt.setString(7, setCode);
            pstmt.setString(8, checkDate);
            pstmt.setString(9, setCode);
            pstmt.setString(10, checkDate);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                KmQuery kmQuery = new KmQuery();
                kmQuery.setC_KM_CODE_EX(rs.getString("C_KM_CODE_EX"));
                kmQuery.setC_KM_NAME_EX(rs.getString("C_KM_NAME_EX"));
                kmQuery.setC_KM_CODE_IN(rs.getString("C_KM_CODE_IN"));
                kmQuery.setC_KM_NAME_IN(rs.getString("C_KM_NAME_IN"));
                // getBigDecimal returns null for SQL NULL, so these amounts can be null in the
                // bean, unlike the zero defaults in getAllKM.
                kmQuery.setN_CREDIT_IN(rs.getBigDecimal("N_CREDIT_IN"));
                kmQuery.setN_DEBIT_IN(rs.getBigDecimal("N_DEBIT_IN"));
                kmQuery.setN_MONEY_IN(rs.getBigDecimal("N_MONEY_IN"));
                kmQuery.setN_MONEY_IN_J(rs.getBigDecimal("N_MONEY_IN_J"));
                kmQuery.setN_MONEY_IN_D(rs.getBigDecimal("N_MONEY_IN_D"));
                dataList.add(kmQuery);
            }
            return dataList;
        } catch (Exception ex) {
            throw new DataAccessException(ex.getMessage(), ex);
        } finally {
            closeResultSetFinal(rs);
            closeStatementFinal(pstmt);
            releaseConnection(conn);
        }
    }

    /**
     * <p>Description:合并数据存库准备</p>
     * @param planCode
     * @param setCode
     * @param checkDate
     * @return List<BasePojo>
     */
    public List<BasePojo> getKmMergeToSave(String planCode, String setCode, String checkDate) {
        Connection conn = null;
        String sql = "";
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<BasePojo> dataList = new ArrayList<BasePojo>();
        ResultSetTools rsTools = null;
        try {
            conn = loadNewConnection();
            // Each row is mapped to KmChkRes, the type insertKmChkResMerge casts its input list
            // to.
            sql = kmChkResSqlBuilder.getMergeMoneySqlToSave();
            pstmt = conn.prepareStatement(sql);
            logger.debug(sql);
            // Five placeholders in the order plan, set, date, set, date.
            pstmt.setString(1, planCode);
            pstmt.setString(2, setCode);
            pstmt.setString(3, checkDate);
            pstmt.setString(4, setCode);
            pstmt.setString(5, checkDate);
            rs = pstmt.executeQuery();
            rsTools = new ResultSetTools(this.dbNameResolver, this.sqlbuilder);
            while (rs.next()) {
                KmChkRes kmChkRes = (KmChkRes) rsTools.ResultToBean(rs, KmChkRes.class);
                dataList.add(kmChkRes);
            }
            return dataList;
        } catch (Exception ex) {
            throw new DataAccessException(ex.getMessage(), ex);
        } finally {
            closeResultSetFinal(rs);
            closeStatementFinal(pstmt);
            releaseConnection(conn);
        }
    }

    /**
     * <p>Description:获取科目数据明细</p>
     * @param planCode
     * @param checkDate
     * @param kmCodeEx
     * @return List<KmChkRes>
     */
    private List<KmChkRes> getDetailMoney(String pdCode, String planCode, String checkDate, String kmCodeEx) {
        // Returns one KmChkRes per inner subject under the given external code, carrying only the
        // inner code and the three inner amounts.
        Connection conn = null;
        String sql = "";
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<KmChkRes> detailList = new ArrayList<KmChkRes>();
        try {
            conn = loadNewConnection();
            sql = kmChkResSqlBuilder.getDetailMoneySql();
            pstmt = conn.prepareStatement(sql);
            logger.debug(sql);
            // Six placeholders in the order plan, external code, product, date, product, date.
            pstmt.setString(1, planCode);
            pstmt.setString(2, kmCodeEx);
            pstmt.setString(3, pdCode);
            pstmt.setString(4, checkDate);
            pstmt.setString(5, pdCode);
            pstmt.setString(6, checkDate);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                KmChkRes kmChkRes = new KmChkRes();
                kmChkRes.setC_KM_CODE_IN(rs.getString("C_KM_Code"));
                // A NULL column becomes BigDecimal.ZERO; a non-numeric string throws
                // NumberFormatException, which is wrapped in DataAccessException.
                kmChkRes.setN_MONEY_IN(rs.getString("N_A_BAL") == null ? BigDecimal.ZERO : new BigDecimal(rs.getString("N_A_BAL")));
                kmChkRes.setN_DEBIT_IN(rs.getString("N_A_DEB") == null ? BigDecimal.ZERO : new BigDecimal(rs.getString("N_A_DEB")));
                kmChkRes.setN_CREDIT_IN(rs.getString("N_A_CRE") == null ? BigDecimal.ZERO : new BigDecimal(rs.getString("N_A_CRE")));
                detailList.add(kmChkRes);
            }
            return detailList;
        } catch (Exception ex) {
            throw new DataAccessException(ex.getMessage(), ex);
        } finally {
            closeResultSetFinal(rs);
            closeStatementFinal(pstmt);
            releaseConnection(conn);
        }
    }

    /**
     * <p>Description:获取科目数据之和</p>
     * @param planCode
     * @param checkDate
     * @return HashMap<String,BigDecimal>
     */
    private HashMap<String, BigDecimal> getTotalMoney(String pdCode, String planCode, String checkDate, String kmCodeEx) {
        // Returns the inner totals in a map under the keys MoneyIn, DebitIn and CreditIn.
        Connection conn = null;
        String sql = "";
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        HashMap<String, BigDecimal> totalMap = new HashMap<String, BigDecimal>();
        try {
            conn = loadNewConnection();
            sql = kmChkResSqlBuilder.getTotalMoneySql();
            pstmt = conn.prepareStatement(sql);
            logger.debug(sql);
            pstmt.setString(1, planCode);
            pstmt.setString(2, kmCodeEx);
            pstmt.setString(3, pdCode);
            pstmt.setString(4, checkDate);
            rs = pstmt.executeQuery();
            // Each row overwrites the same three keys, so only the last row counts; with no rows
            // the map is empty and lookups return null.
            while (rs.next()) {
                totalMap.put("MoneyIn", rs.getBigDecimal("N_A_BAL"));
                totalMap.put("DebitIn", rs.getBigDecimal("N_A_DEB"));
                totalMap.put("CreditIn", rs.getBigDecimal("N_A_CRE"));
            }
            return totalMap;
        } catch (Exception ex) {
            throw new DataAccessException(ex.getMessage(), ex);
        } finally {
            closeResultSetFinal(rs);
            closeStatementFinal(pstmt);
            releaseConnection(conn);
        }
    }

    /**
     * <p>Description:查询基金组合代码，功能类型</p>
     * @param planCode
     * @return KMChk
     */
    public KMChk getParam(String planCode) {
        PreparedStatement pstmt = null;
        Connection conn = null;
        String sql = "";
        ResultSet rs = null;
        // Starts as an empty bean, so a plan with no matching row yields a KMChk whose three
        // fields are unset rather than null.
        KMChk kmChk = new KMChk();
        try {
            conn = loadNewConnection();
            sql = kmChkResSqlBuilder.getParamSql();
            pstmt = openPreparedStatement(sql, conn);
            pstmt.setString(1, planCode);
            rs = pstmt.executeQuery();
            // Reads the same SQL as the first step of getKmQuery; with several rows the last one's
            // values are kept.
            while (rs.next()) {
                kmChk.setC_PORT_CODE(rs.getString("setCode"));
                kmChk.setC_DV_FUN(rs.getString("funType"));
                kmChk.setC_DV_CHECKER(rs.getString("checker"));
            }
            return kmChk;
        } catch (Exception ex) {
            throw new DataAccessException("查询组合代码，功能类型失败：" + ex.getMessage(), ex);
        } finally {
            closeResultSetFinal(rs);
            closeStatementFinal(pstmt);
            releaseConnection(conn);
        }
    }

    /**
     * <p>Description:按产品代码查询所有符合条件的对账结果信息</p>
     * @param productNo
     * @return List<KmChkRes>
     */
    public List<KmChkRes> queryByPdCode(String productNo) {
        List<KmChkRes> dataList = new ArrayList<KmChkRes>();
        KmChkRes pojo = null;
        PreparedStatement pstmt = null;
        Connection conn = null;
        String sql = "";
        ResultSet rs = null;
        ResultSetTools rsTools = null;
        try {
            // This instance is replaced by each mapped row, so with no rows it is simply never
            // added.
            pojo = (KmChkRes) KmChkRes.class.newInstance();
            conn = loadNewConnection();
            rsTools = new ResultSetTools(dbNameResolver, sqlbuilder);
            // A single placeholder takes the product code.
            sql = kmChkResSqlBuilder.getKmChkResByPdCodeSql();
            pstmt = openPreparedStatement(sql, conn);
            pstmt.setString(1, productNo);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                pojo = (KmChkRes) rsTools.ResultToBean(rs, KmChkRes.class);
                dataList.add(pojo);
            }
            return dataList;
        } catch (Exception ex) {
            throw new DataAccessException("查询科目核对结果信息失败：" + ex.getMessage(), ex);
        } finally {
            closeResultSetFinal(rs);
            closeStatementFinal(pstmt);
            releaseConnection(conn);
        }
    }

    /**
     * Runs a summary query whose SQL is built from the parameter names in paraMap and maps each
     * row to clazz through setResultSet.
     */
    public List<BasePojo> getSumKmDao(HashMap<String, Object> paraMap, Class<?> clazz) {

        List<BasePojo> dataList = new ArrayList<BasePojo>();
        String operSql = "";
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        ResultSetTools rsTools = null;
        try {
            rsTools = new ResultSetTools(dbNameResolver, sqlbuilder);
            List<String> paraNameList = getParaName(paraMap);
            conn = loadNewConnection();
            // The SQL is built from the full name list, before the trailing search-type entry is
            // removed for binding.
            operSql = kmChkResSqlBuilder.getSumKmSql(paraNameList);
            pstmt = conn.prepareStatement(operSql);
            // When a search type is present, the last name in the list carries it and does not get
            // a placeholder, so it is dropped before values are bound.
            if (SqlUtil.isSearchTypeValueExists(paraNameList)) {
                paraNameList.remove(paraNameList.size() - 1);
            }
            int index = 1;
            Object paraValue = null;
            for (String valueFieldName : paraNameList) {
                // N_CHECK_STATE is skipped without advancing index, so the built SQL must have no
                // placeholder for it; for names [A, N_CHECK_STATE, B], A binds at 1 and B at 2.
                if ("N_CHECK_STATE".equals(valueFieldName)) {
                    continue;
                }
                if (valueFieldName.startsWith("ARRAY_")) {
                    // ARRAY_ names have their value turned to a string and bound as a SQL array
                    // through sqlOverLongCondition; a null value becomes the string "null".
                    pstmt.setArray(index, sqlOverLongCondition(String.valueOf(paraMap.get(valueFieldName))));
                } else {
                    paraValue = paraMap.get(valueFieldName);
                    if (paraValue instanceof Date) {
                        // A java.util.Date is converted to java.sql.Date so it can be bound with
                        // setDate; other values go through setObject as they are.
                        java.sql.Date dateValue = new java.sql.Date(((Date) paraValue).getTime());
                        pstmt.setDate(index, dateValue);
                    } else {
                        pstmt.setObject(index, paraValue);
                    }
                }
                index++;
            }
            rs = pstmt.executeQuery();
            while (rs.next()) {
                BasePojo t = setResultSet(rsTools, rs, clazz);
                dataList.add(t);
            }
            return dataList;
        } catch (Exception ex) {
            throw new DataAccessException("查询失败：" + ex.getMessage(), ex);
        } finally {
            closeResultSetFinal(rs);
            closeStatementFinal(pstmt);
            releaseConnection(conn);
        }
    }

    /**
     * Builds one KmChkRes per KMChkMap with the merged inner totals, the product code and the
     * date; it writes nothing to the database.
     */
    public List<BasePojo> exeKmMerge(List<BasePojo> dataList, String pdCode, String planCode, String checkDate) {
        List<BasePojo> desList = new ArrayList<BasePojo>();
        try {
            for (BasePojo basePojo : dataList) {
                KMChkMap kmChkMap = (KMChkMap) basePojo;
                KmChkRes kmChkRes = new KmChkRes();
                String kmCodeEx = "";
                kmCodeEx = kmChkMap.getC_KM_CODE_EX();
                // One query, on its own connection, per external code; the list is expected to
                // hold KMChkMap beans such as those from getMergeDataList.
                HashMap<String, BigDecimal> inTotalMoneyMap = getMergeMoney(pdCode, planCode, checkDate, kmCodeEx);
                // If getMergeMoney found no row, the map is empty and all three totals are null on
                // the result bean.
                BigDecimal moneyInTotal = inTotalMoneyMap.get("MoneyIn");
                BigDecimal debitInTotal = inTotalMoneyMap.get("DebitIn");
                BigDecimal creditInTotal = inTotalMoneyMap.get("CreditIn");
                kmChkRes.setC_KM_CODE_EX(kmCodeEx);
                kmChkRes.setN_MONEY_IN(moneyInTotal);
                kmChkRes.setN_CREDIT_IN(creditInTotal);
                kmChkRes.setN_DEBIT_IN(debitInTotal);
                kmChkRes.setC_PORT_CODE(pdCode);
                kmChkRes.setD_CHECK(checkDate);
                desList.add(kmChkRes);
            }
            return desList;
        } catch (Exception e) {
            if (e instanceof YssRuntimeException) {
                throw (DataAccessException) e;
            } else {
                throw new DataAccessException(e);
            }
        }
    }

    /**
     * Returns the plan's external subject codes as KMChkMap beans with only C_KM_CODE_EX set,
     * taken from the column kmCodeEX.
     */
    public List<BasePojo> getMergeDataList(String planCode) {
        Connection conn = null;
        String sql = "";
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<BasePojo> dataList = new ArrayList<BasePojo>();
        try {
            conn = loadNewConnection();
            sql = kmChkResSqlBuilder.getMergeDataListSql();
            logger.debug(sql);
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, planCode);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                KMChkMap chkMap = new KMChkMap();
                chkMap.setC_KM_CODE_EX(rs.getString("kmCodeEX"));
                dataList.add(chkMap);
            }
            return dataList;
        } catch (Exception ex) {
            throw new DataAccessException(ex.getMessage(), ex);
        } finally {
            closeResultSetFinal(rs);
            closeStatementFinal(pstmt);
            releaseConnection(conn);
        }
    }

    /**
     * Lists the inner subjects mapped to one external code, with their amounts, for exeKmCheck to
     * insert.
     */
    private List<KmChkRes> getAllKM(String pdCode, String planCode, String checkDate, String kmCodeEx) {
        Connection conn = null;
        String sql = "";
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<KmChkRes> detailList = new ArrayList<KmChkRes>();
        try {
            conn = loadNewConnection();
            sql = kmChkResSqlBuilder.getAllKMSql();
            pstmt = conn.prepareStatement(sql);
            logger.debug(sql);
            // Six placeholders in the order plan, external code, product, date, product, date.
            pstmt.setString(1, planCode);
            pstmt.setString(2, kmCodeEx);
            pstmt.setString(3, pdCode);
            pstmt.setString(4, checkDate);
            pstmt.setString(5, pdCode);
            pstmt.setString(6, checkDate);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                KmChkRes kmChkRes = new KmChkRes();
                kmChkRes.setC_KM_CODE_IN(rs.getString("C_KM_CODE_IN"));
                // NULL amounts become zero here, which keeps the toString calls in exeKmCheck from
                // failing on missing balances; the money value comes from N_PORT_MONEY_IN.
                kmChkRes.setN_MONEY_IN(rs.getString("N_PORT_MONEY_IN") == null ? BigDecimal.ZERO : new BigDecimal(rs.getString("N_PORT_MONEY_IN")));
                kmChkRes.setN_DEBIT_IN(rs.getString("N_A_DEB") == null ? BigDecimal.ZERO : new BigDecimal(rs.getString("N_A_DEB")));
                kmChkRes.setN_CREDIT_IN(rs.getString("N_A_CRE") == null ? BigDecimal.ZERO : new BigDecimal(rs.getString("N_A_CRE")));
                detailList.add(kmChkRes);
            }
            return detailList;
        } catch (Exception ex) {
            throw new DataAccessException(ex.getMessage(), ex);
        } finally {
            closeResultSetFinal(rs);
            closeStatementFinal(pstmt);
            releaseConnection(conn);
        }
    }

    /**
     * Sums the inner amounts for one external code, for exeKmMerge, under the keys MoneyIn,
     * DebitIn and CreditIn.
     */
    private HashMap<String, BigDecimal> getMergeMoney(String pdCode, String planCode, String checkDate, String kmCodeEx) {
        Connection conn = null;
        String sql = "";
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        HashMap<String, BigDecimal> totalMap = new HashMap<String, BigDecimal>();
        try {
            conn = loadNewConnection();
            sql = kmChkResSqlBuilder.getMergeMoneySql();
            pstmt = conn.prepareStatement(sql);
            logger.debug(sql);
            // Fourteen placeholders in the order plan, external code, product, five dates, plan,
            // external code, product, date.
            pstmt.setString(1, planCode);
            pstmt.setString(2, kmCodeEx);
            pstmt.setString(3, pdCode);
            pstmt.setString(4, checkDate);
            pstmt.setString(5, pdCode);
            pstmt.setString(6, checkDate);
            pstmt.setString(7, checkDate);
            pstmt.setString(8, checkDate);
            pstmt.setString(9, checkDate);
            pstmt.setString(10, checkDate);
            pstmt.setString(11, planCode);
            pstmt.setString(12, kmCodeEx);
            pstmt.setString(13, pdCode);
            pstmt.setString(14, checkDate);
            rs = pstmt.executeQuery();
            // Each row overwrites the three keys, so the last row wins; SQL NULL values are stored
            // as null.
            while (rs.next()) {
                totalMap.put("MoneyIn", rs.getBigDecimal("N_PORT_MONEY_IN"));
                totalMap.put("DebitIn", rs.getBigDecimal("N_A_DEB"));
                totalMap.put("CreditIn", rs.getBigDecimal("N_A_CRE"));
            }
            return totalMap;
        } catch (Exception ex) {
            throw new DataAccessException(ex.getMessage(), ex);
        } finally {
            closeResultSetFinal(rs);
            closeStatementFinal(pstmt);
            releaseConnection(conn);
        }
    }

    /**
     * <p>Description:判断核对环节是否完成</p>
     * @param pdCode
     * @param checkDate
     * @return String
     */
    public String isCheckSucess(String pdCode, String checkDate) {
        // Returns "NODATA" when the query yields no rows, "NO" as soon as one row's two money
        // columns differ, and "YES" when every row matches.
        String returnstr = "NODATA";
        Connection conn = null;
        String sql = "";
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            Double n_money_in = 0.0;
            Double n_money_ex = 0.0;
            conn = loadNewConnection();
            sql = kmChkResSqlBuilder.isCheckSucessSql();
            pstmt = conn.prepareStatement(sql);
            logger.log(sql);
            pstmt.setString(1, pdCode);
            pstmt.setString(2, checkDate);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                // The variable names are crossed relative to the columns, but only their
                // difference is tested, so the outcome is the same.
                n_money_in = rs.getDouble("N_MONEY_EX");
                n_money_ex = rs.getDouble("N_MONEY_IN");
                // Exact double comparison: rows (5.0, 5.0) then (3.0, 2.5) set "YES" first and
                // then return "NO" at the second row; the finally block still closes the resources
                // on that early return.
                if (n_money_in - n_money_ex != 0) {
                    returnstr = "NO";
                    return returnstr;
                }
                returnstr = "YES";
            }
            return returnstr;
        } catch (Exception ex) {
            throw new DataAccessException(ex.getMessage(), ex);
        } finally {
            closeResultSetFinal(rs);
            closeStatementFinal(pstmt);
            releaseConnection(conn);
        }
    }
}
