package com.brabelor.elecreco.zwhd.vb.dao;

import com.brabelor.framework.api.database.DbPool;
import com.brabelor.framework.api.mvc.dao.sql.SQLBuilder;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Balance-sheet (余额表) reconciliation: new-system balances T_F_BM_BAL against the old system's
 * T_D_OD_YE through MD_KM_MAP, on the caller's connection.
 */
public class YEBDao extends CwHdDao {

	public YEBDao(DbPool dbPool, SQLBuilder sqlBuilder) {
		super(dbPool, sqlBuilder);
	}

	protected String detailSql() throws Exception {
		return ((YEBSqlBuilder) sqlbuilder).getDetailDataSql();
	}

	/** 20 placeholders in text order: main branch, appendV2, appendV4, ignore filter. */
	protected List<Object> detailValues(HashMap<String, Object> paraMap) throws Exception {
		String date = paraMap.get("D_DATE").toString();
		java.sql.Date actDate = new java.sql.Date(new SimpleDateFormat("yyyy-MM-dd").parse(date).getTime());
		String strPort = paraMap.get("ARRAY_C_ASS_CODE").toString();
		String year = date.split("-")[0];
		return Arrays.<Object>asList(strPort, year, actDate, strPort, actDate, strPort,
				actDate, strPort, strPort, year, actDate, strPort,
				actDate, strPort, strPort, year, actDate, strPort,
				year, strPort);
	}
}
