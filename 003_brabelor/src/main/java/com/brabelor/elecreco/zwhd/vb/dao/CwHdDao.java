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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A reconciliation query on the caller's connection: the values of the request bound in text
 * order, one CwHd per row, mapped through the builder's columns.
 */
public abstract class CwHdDao extends GeneralDao {

	protected CwHdDao(DbPool dbPool, SQLBuilder sqlBuilder) {
		super(dbPool, sqlBuilder);
	}

	/** The query; the builder given to the constructor names the CwHd columns. */
	protected abstract String detailSql() throws Exception;

	/** The values of the query's placeholders, in text order. */
	protected abstract List<Object> detailValues(HashMap<String, Object> paraMap) throws Exception;

	/**
	 * Needs D_DATE (yyyy-MM-dd text) and ARRAY_C_ASS_CODE (the portfolio code); one CwHd per row.
	 */
	public List<BasePojo> queryDetialData(HashMap<String, Object> paraMap, Connection conn) throws ServiceException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		List<BasePojo> dataList = new ArrayList<BasePojo>();
		try {
			ResultSetTools rsTools = new ResultSetTools(dbNameResolver, sqlbuilder);
			List<Object> values = detailValues(paraMap);
			pstmt = conn.prepareStatement(detailSql());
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
}
