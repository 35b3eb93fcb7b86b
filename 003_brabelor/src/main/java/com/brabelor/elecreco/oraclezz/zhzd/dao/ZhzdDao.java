/*
 * Looks up the groups of a scene code and reports which source/target code pairs are already
 * stored. Each method takes its own pool connection, runs SQL from the builder and wraps any
 * failure in DataAccessException.
 */
package com.brabelor.elecreco.oraclezz.zhzd.dao;

import com.brabelor.elecreco.oraclezz.zhzd.pojo.Zhzd;
import com.brabelor.framework.api.database.DbPool;
import com.brabelor.framework.api.exception.DataAccessException;
import com.brabelor.framework.api.mvc.dao.GeneralDao;
import com.brabelor.framework.api.mvc.dao.sql.SQLBuilder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Group detail (source code to target code) access beyond the generic DAO.
 */
public class ZhzdDao extends GeneralDao {

    private ZhzdSqlBuilder zhzdSqlBuilder;

    public ZhzdDao(DbPool pool, SQLBuilder sqlBuilder) {
	super(pool, sqlBuilder);
	// The builder passed in must be a ZhzdSqlBuilder, or this cast throws ClassCastException.
	zhzdSqlBuilder = (ZhzdSqlBuilder) sqlBuilder;
    }

    /**
     * The groups (conversion types) of a scene code.
     */
    public List<Zhzd> getSwitchTypesByCode(String code) {
	List<Zhzd> list = new ArrayList<Zhzd>();
	Connection conn = null;
	PreparedStatement pstmt = null;
	ResultSet rs = null;
	try {
	    conn = loadNewConnection();
	    // The scene code is the only parameter, and each row becomes one Zhzd, so no matching rows
	    // gives an empty list.
	    pstmt = openPreparedStatement(zhzdSqlBuilder.getSwithDataSql(), conn);
	    pstmt.setString(1, code);
	    rs = pstmt.executeQuery();
	    while (rs.next()) {
		Zhzd zhzd = new Zhzd();
		zhzd.setC_GROUP_CODE(rs.getString("C_GROUP_CODE"));
		zhzd.setC_GROUP_NAME(rs.getString("C_GROUP_NAME"));
		zhzd.setC_DV_SCENE(rs.getString("C_DV_SCENE"));
		list.add(zhzd);
	    }
	    return list;
	} catch (Exception ex) {
	    throw new DataAccessException("查询转换类型失败：" + ex.getMessage(), ex);
	} finally {
	    closeResultSetFinal(rs);
	    closeStatementFinal(pstmt);
	    releaseConnection(conn);
	}
    }

    /**
     * "" when no given source/target pair is stored yet, else a message naming the stored pairs.
     */
    public String datasValidate(List<Zhzd> pojoList) {
	StringBuffer dupBuf = new StringBuffer();
	Connection conn = null;
	PreparedStatement pstmt = null;
	ResultSet rs = null;
	try {
	    conn = loadNewConnection();
	    // One statement is reused for every pair; only its two parameters change per pair.
	    pstmt = openPreparedStatement(zhzdSqlBuilder.getUniqueSql(), conn);
	    for (Zhzd zhzd : pojoList) {
		pstmt.setString(1, zhzd.getC_S_CODE());
		pstmt.setString(2, zhzd.getC_T_CODE());
		rs = pstmt.executeQuery();
		// The first column is read as a count, and a pair counts as stored when it is above zero.
		if (rs.next() && rs.getInt(1) > 0) {
		    dupBuf.append(zhzd.getC_S_CODE()).append("/").append(zhzd.getC_T_CODE()).append(",");
		}
		// Closing here keeps one result set open at a time; the finally closes the last one again.
		closeResultSetFinal(rs);
	    }
	} catch (Exception ex) {
	    throw new DataAccessException("校验对照数据失败：" + ex.getMessage(), ex);
	} finally {
	    closeResultSetFinal(rs);
	    closeStatementFinal(pstmt);
	    releaseConnection(conn);
	}
	if (dupBuf.length() == 0) {
	    return "";
	}
	// Drops the trailing comma, so pairs A/B and C/D give "A/B,C/D".
	dupBuf.setLength(dupBuf.length() - 1);
	return "源代码/目标代码已存在：" + dupBuf;
    }
}
