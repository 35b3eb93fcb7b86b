package com.brabelor.elecreco.zwhd.vb.dao;

import com.brabelor.elecreco.zwhd.vb.pojo.CwHd;
import com.brabelor.framework.api.common.co.BasePojo;
import com.brabelor.framework.api.database.DbPool;
import com.brabelor.framework.api.database.ResultSetTools;
import com.brabelor.framework.api.exception.DataAccessException;
import com.brabelor.framework.api.mvc.dao.GeneralDao;
import com.brabelor.framework.api.mvc.dao.sql.SQLBuilder;
import com.brabelor.framework.api.service.ServiceException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Balance-sheet (余额表) reconciliation: new-system balances T_F_BM_BAL against the old system's
 * T_D_OD_YE through MD_KM_MAP, on the caller's connection.
 */
public class YEBDao extends GeneralDao {

	public YEBDao(DbPool dbPool, SQLBuilder sqlBuilder) {
		super(dbPool, sqlBuilder);
	}

	/**
	 * Needs D_DATE (yyyy-MM-dd text) and ARRAY_C_ASS_CODE (the portfolio code); one CwHd per row.
	 */
	public List<BasePojo> queryDetialData(HashMap<String, Object> paraMap, Connection conn) throws ServiceException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		List<BasePojo> dataList = new ArrayList<BasePojo>();
		try {
			YEBSqlBuilder builder = new YEBSqlBuilder();
			ResultSetTools rsTools = new ResultSetTools(dbNameResolver, builder);
			String date = paraMap.get("D_DATE").toString();
			java.sql.Date actDate = new java.sql.Date(new SimpleDateFormat("yyyy-MM-dd").parse(date).getTime());
			String strPort = paraMap.get("ARRAY_C_ASS_CODE").toString();

			pstmt = conn.prepareStatement(builder.getDetailDataSql());
			// 17 placeholders in text order: main branch, appendV2, appendV4, ignore filter.
			int i = 1;
			pstmt.setString(i++, strPort);
			pstmt.setDate(i++, actDate);
			pstmt.setString(i++, strPort);
			pstmt.setDate(i++, actDate);
			pstmt.setString(i++, strPort);

			pstmt.setDate(i++, actDate);
			pstmt.setString(i++, strPort);
			pstmt.setString(i++, strPort);
			pstmt.setDate(i++, actDate);
			pstmt.setString(i++, strPort);

			pstmt.setDate(i++, actDate);
			pstmt.setString(i++, strPort);
			pstmt.setString(i++, strPort);
			pstmt.setDate(i++, actDate);
			pstmt.setString(i++, strPort);

			pstmt.setString(i++, date.split("-")[0]);
			pstmt.setString(i++, strPort);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				dataList.add((CwHd) rsTools.ResultToBeanGeneric(rs, CwHd.class));
			}
			return dataList;
		} catch (Exception ex) {
			throw new DataAccessException("查询失败：" + ex.getMessage(), ex);
		} finally {
			closeResultSetFinal(rs);
			closeStatementFinal(pstmt);
		}
	}
}
