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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Opening-balance (期初数) reconciliation on the caller's connection: the year-opening stock
 * (c_year_month yyyy00, d_stock the last day of the month before D_DATE, as the check of
 * QCSProcesser reads it) against the old system's QC rows of D_DATE.
 */
public class QCSDao extends GeneralDao {

	public QCSDao(DbPool dbPool, SQLBuilder sqlBuilder) {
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
			QCSSqlBuilder builder = new QCSSqlBuilder();
			ResultSetTools rsTools = new ResultSetTools(dbNameResolver, builder);
			String date = paraMap.get("D_DATE").toString();
			String port = paraMap.get("ARRAY_C_ASS_CODE").toString();
			String year = date.split("-")[0];
			java.sql.Date actDate = new java.sql.Date(DateUtil.toDate(date).getTime());
			java.sql.Date stockDate = new java.sql.Date(
					DateUtil.getLastNatureDayOnMonth(DateUtil.nextMonth(DateUtil.toDate(date), -1)).getTime());
			Object[] newSide = { port, year + "00", stockDate };
			Object[] oldSide = { actDate, port };

			List<Object> values = new ArrayList<Object>();
			values.add(port);
			add(values, oldSide);
			add(values, newSide);
			add(values, oldSide);
			values.add(port);
			add(values, oldSide);
			add(values, newSide);
			values.add(port);
			add(values, newSide);
			values.add(year);
			values.add(port);

			pstmt = conn.prepareStatement(builder.getDetailDataSql());
			for (int i = 0; i < values.size(); i++) {
				pstmt.setObject(i + 1, values.get(i));
			}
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

	private static void add(List<Object> values, Object[] part) {
		for (Object v : part) {
			values.add(v);
		}
	}
}
