/*
 * Reads and deletes rows of T_V_BI_PORT_REAL over pooled JDBC connections. queryByConditionPage
 * takes a name-to-value map, asks the SQL builder for the filtered statement, adds paging, binds
 * the map values in name order and maps each row onto an instance of the requested class.
 * queryByPrimaryKey reports whether an item-code and port-code pair exists, and the two delete
 * methods remove rows by one code. Each method opens a new connection and closes its result set,
 * statement and connection in finally, and it wraps any failure in DataAccessException.
 */
package com.brabelor.elecreco.oraclezz.zzywgl.dao;

import com.brabelor.framework.api.common.co.BasePojo;
import com.brabelor.framework.api.common.co.PageInation;
import com.brabelor.framework.api.database.DbPool;
import com.brabelor.framework.api.database.ResultSetTools;
import com.brabelor.framework.api.exception.DataAccessException;
import com.brabelor.framework.api.mvc.dao.GeneralDao;
import com.brabelor.framework.api.mvc.dao.sql.SQLBuilder;
import com.brabelor.framework.api.mvc.dao.sql.SqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/** 
 * T_V_BI_PORT_REAL 数据访问
 *
 */
public class ZzywglDao extends GeneralDao {

    /**
     * SQL生成器
     */
    private ZzywglSqlBuilder sqlBuilder;

    /**
     * 构造函数
     * 
     * @param pool 数据源
     * @param sqlBuilder SQL生成器
     */
    public ZzywglDao(DbPool pool, SQLBuilder sqlBuilder) {
        super(pool, sqlBuilder);

        // The cast requires a ZzywglSqlBuilder; any other SQLBuilder throws ClassCastException
        // here. The queries below use the builder held by GeneralDao.
        this.sqlBuilder = (ZzywglSqlBuilder) sqlBuilder;
    }

    /**
     * 按照paraMap中的参数列表进行复合条件查询
     * @param paraMap HashMap
     * @param page PageInation
     * @return List
     */
    public List<BasePojo> queryByConditionPage(HashMap<String, Object> paraMap, PageInation page
            , Class<?> clazz) {

        List<BasePojo> pojoList = new ArrayList<BasePojo>();
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        BasePojo t = null;
        String sql = "";
        ResultSetTools rsTools = null;

        try {
            rsTools = new ResultSetTools(dbNameResolver, sqlbuilder);
            List<String> paraNameList = this.getParaName(paraMap);
            conn = loadNewConnection();
            sql = sqlbuilder.getQueryConditionSql(paraNameList);
            // Paging is added to the text before it is prepared, so the prepared statement already
            // contains the paging clause.
            sql = buildPagingSql(sql, page);
            pstmt = conn.prepareStatement(sql);
            
            this.logger.debug(sql);
            // When SqlUtil reports a search-type value among the names, the last name is dropped,
            // so no placeholder is bound for it.
            if (SqlUtil.isSearchTypeValueExists(paraNameList)) {
                paraNameList.remove(paraNameList.size() - 1);
            }
            
            // Values are bound only when the SQL has at least one '?'. With no filters the
            // statement runs unbound.
            if (sql.indexOf("?") > -1) {
                int index = 1;
                // Placeholders are filled in list order, but the builder puts the item-code '?'
                // marks inside the subquery before the port-code '?' in the outer WHERE. The list
                // must therefore name the item codes before C_PORT_CODE, or the values land on the
                // wrong columns.
                for (String valueFieldName : paraNameList) {
                	// N_CHECK_STATE is skipped without advancing index, so it takes no '?' slot.
                	// The SQL must carry no placeholder for it.
                	if("N_CHECK_STATE".equals(valueFieldName)) {
                		
                		continue;
                	}
                    // 兼容oracle foreach查询
                    if (valueFieldName.startsWith("ARRAY_")) {
                        pstmt.setArray(index, this.sqlOverLongCondition(String.valueOf(paraMap
                            .get(valueFieldName))));
                    } else {
                        Object paraValue = paraMap.get(valueFieldName);
                        // java.sql.Timestamp is a subclass of java.util.Date, so timestamps take
                        // this branch too and are bound through setDate from their millisecond
                        // value.
                        if (paraValue instanceof Date) {
                            java.sql.Date dateValue = new java.sql.Date(((Date) paraValue)
                                .getTime());
                            pstmt.setDate(index, dateValue);
                        } else {
                            pstmt.setObject(index, paraValue);
                        }
                        this.logger.debug(index + ":" + paraValue);
                    }
                    index++;
                }
            }
            // 调用 函数查询结果保存到resultSet中
            rs = pstmt.executeQuery();
            while (rs.next()) {
                // setResultSet fills a new instance of clazz from the current row, using the
                // column mapping in rsTools.
                t = setResultSet(rsTools, rs, clazz);
                pojoList.add(t);
            }
            return pojoList;
        } catch (Exception ex) {
            this.logger.log("查询失败", ex);
            throw new DataAccessException("查询失败：" + ex.getMessage(), ex);
        } finally {
            closeResultSetFinal(rs);
            closeStatementFinal(pstmt);
            releaseConnection(conn);
        }
    }
    
    /**
     * Returns true if at least one row matches both codes. A missing key binds null, and in SQL "=
     * NULL" never matches, so the result is then false.
     */
    public boolean queryByPrimaryKey(HashMap<String, Object> paraMap) {

    	boolean flag = false;
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String sql = "SELECT * FROM T_V_BI_PORT_REAL R WHERE R.C_DVA_ITEM_CODE = ? AND R.C_PORT_CODE = ?";
        ResultSetTools rsTools = null;
        
        try {
            conn = loadNewConnection();
            pstmt = conn.prepareStatement(sql);
            
            this.logger.debug(sql);
            pstmt.setObject(1, paraMap.get("C_DVA_ITEM_CODE"));
            pstmt.setObject(2, paraMap.get("C_PORT_CODE"));
            
            // 调用 函数查询结果保存到resultSet中
            rs = pstmt.executeQuery();
            // Every row is read through, but any single row is enough to set the flag.
            while (rs.next()) {
            	flag = true;
            }
            return flag;
        } catch (Exception ex) {
            this.logger.log("查询失败", ex);
            throw new DataAccessException("查询失败：" + ex.getMessage(), ex);
        } finally {
            closeResultSetFinal(rs);
            closeStatementFinal(pstmt);
            releaseConnection(conn);
        }
    }
    
    /**
     * Deletes every row for one item code. It returns true once the statement runs, even if zero
     * rows matched, and failures throw rather than return false.
     */
    public boolean deleteByDvaItemCode(String c_dva_item) {
    	boolean flag = false;
        Connection conn = null;
        PreparedStatement pstmt = null;
        String sql = "DELETE FROM T_V_BI_PORT_REAL R WHERE R.C_DVA_ITEM_CODE = ?";
        ResultSetTools rsTools = null;
        try {
            conn = loadNewConnection();
            pstmt = conn.prepareStatement(sql);
            this.logger.debug(sql);
            pstmt.setObject(1, c_dva_item);
            pstmt.execute();
            flag = true;
            
        } catch (Exception ex) {
            this.logger.log("删除失败", ex);
            throw new DataAccessException("删除失败：" + ex.getMessage(), ex);
        } finally {
            closeStatementFinal(pstmt);
            releaseConnection(conn);
        }
        return flag;
    }
    
    /**
     * Does the same as deleteByDvaItemCode but matches on port code. It also returns true even
     * when no row is removed.
     */
    public boolean deleteByPortCode(String c_port_code){
                
        boolean flag=false;        
        Connection conn = null;
        PreparedStatement pstmt = null; 
        String sql="DELETE FROM T_V_BI_PORT_REAL R WHERE R.C_PORT_CODE = ?";        
        ResultSetTools rsTools=null;     
        try {            
            conn=loadNewConnection();       
            pstmt=conn.prepareStatement(sql);   

            this.logger.debug(sql);
            pstmt.setObject(1, c_port_code);            
            
            pstmt.execute();
            
            flag=true;            
        } catch (Exception ex) {
            this.logger.log("删除失败", ex);
            throw new DataAccessException("删除失败：" + ex.getMessage(), ex);
        } finally {
            closeStatementFinal(pstmt);
            releaseConnection(conn);
        }
        return flag;
    }
}
