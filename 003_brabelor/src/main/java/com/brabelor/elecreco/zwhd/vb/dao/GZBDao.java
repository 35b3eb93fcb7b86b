/*
 * Reads account-level data for one portfolio and date through SQL built by GZBSqlBuilder, turning
 * rows into CwHd objects, and stores the detail query's output in t_d_gz_result. Each query method
 * parses D_DATE as "yyyy-MM-dd" and takes ARRAY_C_ASS_CODE from the parameter map. It binds them
 * by position in exactly the order the builder's SQL expects, then commits and turns auto-commit
 * back on for the caller's connection. insertResult instead opens its own connection, deletes the
 * stored rows for the portfolio and date, and inserts fresh ones in one transaction.
 */
package com.brabelor.elecreco.zwhd.vb.dao;

import com.brabelor.elecreco.zwhd.vb.pojo.CwHd;
import com.brabelor.framework.api.common.co.BasePojo;
import com.brabelor.framework.api.database.DbPool;
import com.brabelor.framework.api.database.ResultSetTools;
import com.brabelor.framework.api.exception.DataAccessException;
import com.brabelor.framework.api.mvc.dao.GeneralDao;
import com.brabelor.framework.api.mvc.dao.sql.SQLBuilder;
import com.brabelor.framework.api.service.ServiceException;
import com.brabelor.framework.util.DateUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Uses the connection and close helpers inherited from GeneralDao (dbNameResolver,
 * closeResultSetFinal, closeStatementFinal, loadNewConnection, releaseConnection).
 */
public class GZBDao extends GeneralDao {

	
	public GZBDao(DbPool dbPool, SQLBuilder sqlBuilder) {
		super(dbPool, sqlBuilder);
	}

	/**
	 * Binds the portfolio/date pair nine times, then the year and the portfolio, for 20 parameters
	 * in all, to fit getDetailDataSql. ResultSetTools maps each row generically onto CwHd. Any
	 * failure, such as a missing map key or an unparsable date, comes back wrapped in a
	 * DataAccessException.
	 */
	public List<BasePojo> queryDetialData(HashMap<String, Object> paraMap, Connection conn) throws ServiceException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sql = "", strPort = "";
		java.sql.Date actDate = null;
		ResultSetTools rsTools = null;
		CwHd t = null;
		List<BasePojo> dataList = new ArrayList<BasePojo>();
		GZBSqlBuilder dsServiceBuilder = null;

		try {
			dsServiceBuilder = new GZBSqlBuilder();
			rsTools = new ResultSetTools(dbNameResolver, dsServiceBuilder);
			sql = dsServiceBuilder.getDetailDataSql();

			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd"); // 设置日期格式
			// The date is parsed in the default time zone to midnight of that day. A value not
			// matching "yyyy-MM-dd" throws ParseException.
			actDate = new java.sql.Date(df.parse(paraMap.get("D_DATE").toString()).getTime());
			strPort = paraMap.get("ARRAY_C_ASS_CODE").toString();

			pstmt = conn.prepareStatement(sql.toString());
		
			int i = 1;
			pstmt.setString(i++, strPort);
			pstmt.setDate(i++, actDate);
			pstmt.setString(i++, strPort);
			pstmt.setDate(i++, actDate);
			pstmt.setString(i++, strPort);
			pstmt.setDate(i++, actDate);
			pstmt.setString(i++, strPort);
			pstmt.setDate(i++, actDate);
			pstmt.setString(i++, strPort);
			pstmt.setDate(i++, actDate);
			pstmt.setString(i++, strPort);
			pstmt.setDate(i++, actDate);
			pstmt.setString(i++, strPort);
			pstmt.setDate(i++, actDate);
			pstmt.setString(i++, strPort);
			pstmt.setDate(i++, actDate);
			pstmt.setString(i++, strPort);
			pstmt.setDate(i++, actDate);
			
			// Unlike the toString() call above, this cast needs D_DATE to really be a String, or
			// it throws ClassCastException.
			String cdate = (String) paraMap.get("D_DATE");
			// The first "-" separated part is the year, the text before the first dash, bound as a
			// string.
			String year = cdate.split("-")[0];
			
			pstmt.setString(i++, year);
			pstmt.setString(i++, strPort);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				t = (CwHd) rsTools.ResultToBeanGeneric(rs, CwHd.class);
				dataList.add(t);
			}
			// Commits on the caller's connection, so any pending work the caller had on it is
			// committed here too. Auto-commit is then on, whatever its earlier state.
			conn.commit();
			conn.setAutoCommit(true);
			return dataList;
		} catch (Exception ex) {
			throw new DataAccessException("查询失败：" + ex.getMessage(), ex);
		} finally {
			// Only the result set and statement are closed; the connection stays owned by the
			// caller.
			closeResultSetFinal(rs);
			closeStatementFinal(pstmt);
		}
	}

	/**
	 * The SQL text depends on isQdii and on the old/new pojos passed to the builder. The binding
	 * count must match that text: QDII uses three portfolio/date pairs plus year and portfolio (8
	 * parameters), non-QDII six pairs plus those two (14).
	 */
	public List<BasePojo> queryItemCodeData(HashMap<String, Object> paraMap, CwHd oldPojo, CwHd newPojo, Connection conn, boolean isQdii) throws ServiceException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sql = "", strPort = "";
		java.sql.Date actDate = null;
		ResultSetTools rsTools = null;
		CwHd t = null;
		List<BasePojo> dataList = new ArrayList<BasePojo>();
		GZBSqlBuilder dsServiceBuilder = null;

		try {
			dsServiceBuilder = new GZBSqlBuilder();
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd"); // 设置日期格式
			actDate = new java.sql.Date(df.parse(paraMap.get("D_DATE").toString()).getTime());
			strPort = paraMap.get("ARRAY_C_ASS_CODE").toString();
			rsTools = new ResultSetTools(dbNameResolver, dsServiceBuilder);
			if (isQdii) {
				sql = dsServiceBuilder.queryQDIIItemCodeDataSql(oldPojo, newPojo);
			} else {
				sql = dsServiceBuilder.queryItemCodeDataSql(oldPojo, newPojo);
			}
			pstmt = conn.prepareStatement(sql.toString());
			int i = 1;
			pstmt.setString(i++, strPort);
			pstmt.setDate(i++, actDate);
			
			pstmt.setString(i++, strPort);
			pstmt.setDate(i++, actDate);
			
			pstmt.setString(i++, strPort);
			pstmt.setDate(i++, actDate);	

			// the non-QDII statement has three more portfolio/date parameter pairs
			if (!isQdii) {
				pstmt.setString(i++, strPort);
				pstmt.setDate(i++, actDate);
				pstmt.setString(i++, strPort);
				pstmt.setDate(i++, actDate);
				pstmt.setString(i++, strPort);
				pstmt.setDate(i++, actDate);
				
			}
			String cdate = (String) paraMap.get("D_DATE");
			String year = cdate.split("-")[0];
			
			pstmt.setString(i++, year);
			pstmt.setString(i++, strPort);
			
			rs = pstmt.executeQuery();
			while (rs.next()) {
				t = (CwHd) rsTools.ResultToBeanGeneric(rs, CwHd.class);
				dataList.add(t);
			}
			conn.commit();
			conn.setAutoCommit(true);
			return dataList;
		} catch (Exception ex) {
			throw new DataAccessException("查询失败：" + ex.getMessage(), ex);
		} finally {
			closeResultSetFinal(rs);
			closeStatementFinal(pstmt);
		}
	}

	/**
	 * Binds the date first and the portfolio second, the reverse of the other queries. Rows are
	 * mapped by hand into the "2"-suffixed CwHd fields.
	 */
	public List<CwHd> queryOldItemCodeData(HashMap<String, Object> paraMap, Connection conn) throws ServiceException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sql = "", strPort = "";
		java.sql.Date actDate = null;
		CwHd t = null;
		List<CwHd> dataList = new ArrayList<CwHd>();
		GZBSqlBuilder dsServiceBuilder = null;

		try {
			dsServiceBuilder = new GZBSqlBuilder();
			sql = dsServiceBuilder.queryOldItemCodeData();
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd"); // 设置日期格式
			actDate = new java.sql.Date(df.parse(paraMap.get("D_DATE").toString()).getTime());
			strPort = paraMap.get("ARRAY_C_ASS_CODE").toString();
			pstmt = conn.prepareStatement(sql.toString());
			int i = 1;
			pstmt.setDate(i++, actDate);
			pstmt.setString(i++, strPort);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				t = new CwHd();
				// Columns are read by the labels A0, A1 and A11 for code, name and DC code, so the
				// builder's SQL must alias them that way.
				t.setC_KM_CODE2(rs.getString("A0"));
				t.setN_AMOUNT2(rs.getBigDecimal("N_AMOUNT2"));
				t.setN_ORIG_MONEY2(rs.getBigDecimal("N_ORIG_MV2"));
				// N_ORIG_COST2 fills the port-money field, the same pairing GzbHdColumnName uses
				// for n_PORT_MONEY2.
				t.setN_PORT_MONEY2(rs.getBigDecimal("N_ORIG_COST2"));
				t.setC_KM_NAME2(rs.getString("A1"));// 科目名称
				t.setC_DC_CODE(rs.getString("A11"));
				dataList.add(t);

			}
			conn.commit();
			conn.setAutoCommit(true);
			return dataList;
		} catch (Exception ex) {
			throw new DataAccessException("查询失败：" + ex.getMessage(), ex);
		} finally {
			closeResultSetFinal(rs);
			closeStatementFinal(pstmt);
		}
	}

	/**
	 * Same binding as queryOldItemCodeData (date, then portfolio), but it fills the unsuffixed
	 * CwHd fields from c_key_code, c_key_name and the N_ORIG_* columns.
	 */
	public List<CwHd> queryNewItemCodeData(HashMap<String, Object> paraMap, Connection conn) throws ServiceException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sql = "", strPort = "";
		java.sql.Date actDate = null;
		CwHd t = null;
		List<CwHd> dataList = new ArrayList<CwHd>();
		GZBSqlBuilder dsServiceBuilder = null;

		try {
			dsServiceBuilder = new GZBSqlBuilder();
			sql = dsServiceBuilder.queryNewItemCodeData();
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd"); // 设置日期格式
			actDate = new java.sql.Date(df.parse(paraMap.get("D_DATE").toString()).getTime());
			strPort = paraMap.get("ARRAY_C_ASS_CODE").toString();

			pstmt = conn.prepareStatement(sql.toString());
			int i = 1;
			pstmt.setDate(i++, actDate);
			pstmt.setString(i++, strPort);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				t = new CwHd();
				t.setC_KM_CODE(rs.getString("c_key_code"));
				t.setC_KM_NAME(rs.getString("c_key_name"));
				t.setN_AMOUNT(rs.getBigDecimal("N_AMOUNT"));
				t.setN_ORIG_MONEY(rs.getBigDecimal("N_ORIG_MV"));
				t.setN_PORT_MONEY(rs.getBigDecimal("N_ORIG_COST"));
				dataList.add(t);

			}
			conn.commit();
			conn.setAutoCommit(true);
			return dataList;
		} catch (Exception ex) {
			throw new DataAccessException("查询失败：" + ex.getMessage(), ex);
		} finally {
			closeResultSetFinal(rs);
			closeStatementFinal(pstmt);
		}
	}

	/**
	 * Wraps the detail query as "insert into t_d_gz_result select ?, to_date(?), a.*". The table's
	 * columns must therefore be portfolio code, date, then the detail query's columns in order.
	 * Exceptions are rethrown unchanged, and the connection is released in finally.
	 */
	public void insertResult(String portCode, String date) throws Exception {
		GZBSqlBuilder dsServiceBuilder = null;
		Connection conn = null;
		PreparedStatement pstmt = null;
		PreparedStatement st = null;

		try {
			dsServiceBuilder = new GZBSqlBuilder();
			StringBuffer sb = new StringBuffer();
			sb.append("insert into t_d_gz_result ");
			sb.append("select ?");
			sb.append(",to_date(?,'yyyy-MM-dd'), a.* from (");
			sb.append(dsServiceBuilder.getDetailDataSql());
			sb.append(") a ");

			// A separate connection, not one passed in, so this method controls its own
			// transaction boundaries.
			conn = loadNewConnection();
			conn.setAutoCommit(false);
			// Deleting first means running the same portfolio and date again replaces the rows
			// instead of duplicating them.
			st = conn.prepareStatement("delete from t_d_gz_result where c_port_code=? and d_date=to_date(?,'yyyy-MM-dd')");
			st.setString(1, portCode);
			st.setString(2, date);
			st.execute();
			pstmt = conn.prepareStatement(sb.toString());
			int i = 1;
			// The inner query takes java.sql.Date values, while the two outer placeholders take
			// the raw string converted by to_date.
			java.sql.Date d = new java.sql.Date(DateUtil.toDate(date).getTime());
			// leading portfolio code and date of the inserted rows
			pstmt.setString(i++, portCode);
			pstmt.setString(i++, date);

			// Nine portfolio/date pairs, the same as queryDetialData, because the inner SQL is the
			// same getDetailDataSql text.
			pstmt.setString(i++, portCode);
			pstmt.setDate(i++, d);
			pstmt.setString(i++, portCode);
			pstmt.setDate(i++, d);
			pstmt.setString(i++, portCode);
			pstmt.setDate(i++, d);
			pstmt.setString(i++, portCode);
			pstmt.setDate(i++, d);
			pstmt.setString(i++, portCode);
			pstmt.setDate(i++, d);
			pstmt.setString(i++, portCode);
			pstmt.setDate(i++, d);

			pstmt.setString(i++, portCode);
			pstmt.setDate(i++, d);
			pstmt.setString(i++, portCode);
			pstmt.setDate(i++, d);
			pstmt.setString(i++, portCode);
			pstmt.setDate(i++, d);
			// year of the date, then the portfolio code again
			pstmt.setString(i++, date.split("-")[0]);
			pstmt.setString(i++, portCode);

			pstmt.execute();
			conn.commit();
			conn.setAutoCommit(true);

		} catch (Exception ex) {
			throw ex;

		} finally {
			closeStatementFinal(st, pstmt);
			releaseConnection(conn);
		}

	}
}
