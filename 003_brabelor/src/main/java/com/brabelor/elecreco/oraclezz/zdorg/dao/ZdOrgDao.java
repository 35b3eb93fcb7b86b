/*
 * Reads the group tree through SQL built by the ZdOrgSqlBuilder it is given. Each method opens its
 * own connection and closes the result set, statement and connection in finally, in that order.
 * Any failure is rethrown as DataAccessException with the cause's message added.
 */
package com.brabelor.elecreco.oraclezz.zdorg.dao;

import com.brabelor.framework.api.common.co.BasePojo;
import com.brabelor.framework.api.database.DbPool;
import com.brabelor.framework.api.database.ResultSetTools;
import com.brabelor.framework.api.exception.DataAccessException;
import com.brabelor.framework.api.mvc.dao.GeneralDao;
import com.brabelor.framework.api.mvc.dao.sql.SQLBuilder;
import com.brabelor.mvc.pojo.PojoLoader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.osgi.framework.BundleContext;

/**
 * Reads the organisation group tree (T_V_D_GROUP).
 */
public class ZdOrgDao extends GeneralDao {

    /**
     * The same builder passed to the superclass, cast once so the tree-specific SQL methods can be
     * called; any other SQLBuilder type fails here with ClassCastException.
     */
    private ZdOrgSqlBuilder zdOrgSqlBuilder;

    public ZdOrgDao(DbPool pool, SQLBuilder sqlBuilder) {
	super(pool, sqlBuilder);
	zdOrgSqlBuilder = (ZdOrgSqlBuilder) sqlBuilder;
    }

    /**
     * The whole tree from the [root] groups down, as instances of the map's dataClass.
     */
    public List<BasePojo> queryTreeViewData(HashMap<String, Object> paraMap, BundleContext bundleContext) {
	List<BasePojo> pojoList = new ArrayList<BasePojo>();
	Connection conn = null;
	PreparedStatement pstmt = null;
	ResultSet rs = null;
	try {
	    // The pojo class is looked up by the map's dataClass id; a missing key becomes the text
	    // "null".
	    Class<?> clazz = PojoLoader.getPojoClassById(String.valueOf(paraMap.get("dataClass")), bundleContext);
	    // The SQL is built from the parameter names that the inherited getParaName takes from
	    // paraMap.
	    String sql = zdOrgSqlBuilder.getTreeViewQuerySql(getParaName(paraMap));
	    conn = loadNewConnection();
	    pstmt = openPreparedStatement(sql, conn);
	    rs = pstmt.executeQuery();
	    ResultSetTools rsTools = new ResultSetTools(dbNameResolver, sqlbuilder);
	    while (rs.next()) {
		// Each row is mapped into a new instance of clazz, in the order the query returns the
		// rows.
		pojoList.add(setResultSet(rsTools, rs, clazz));
	    }
	    return pojoList;
	} catch (Exception ex) {
	    throw new DataAccessException("查询组织架构失败：" + ex.getMessage(), ex);
	} finally {
	    closeResultSetFinal(rs);
	    closeStatementFinal(pstmt);
	    releaseConnection(conn);
	}
    }

    /**
     * The number of top-level ([root]) groups as text; "0" means the tree has no root yet.
     */
    public String getCheckHasRootNode() {
	Connection conn = null;
	PreparedStatement pstmt = null;
	ResultSet rs = null;
	try {
	    conn = loadNewConnection();
	    pstmt = openPreparedStatement(zdOrgSqlBuilder.getCheckHasRootNode(), conn);
	    rs = pstmt.executeQuery();
	    // Reads the CNT column of the first row; a query that returns no row gives "0".
	    return rs.next() ? rs.getString("CNT") : "0";
	} catch (Exception ex) {
	    throw new DataAccessException("查询根节点失败：" + ex.getMessage(), ex);
	} finally {
	    closeResultSetFinal(rs);
	    closeStatementFinal(pstmt);
	    releaseConnection(conn);
	}
    }
}
