package com.brabelor.elecreco.zwhd.vb.dao;

import com.brabelor.framework.api.database.DbPool;
import com.brabelor.framework.api.mvc.dao.sql.SQLBuilder;
import com.brabelor.framework.util.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Opening-balance (期初数) reconciliation on the caller's connection: the year-opening stock
 * (c_year_month yyyy00, d_stock the last day of the month before D_DATE, as the check of
 * QCSProcesser reads it) against the old system's QC rows of D_DATE.
 */
public class QCSDao extends CwHdDao {

	public QCSDao(DbPool dbPool, SQLBuilder sqlBuilder) {
		super(dbPool, sqlBuilder);
	}

	protected String detailSql() throws Exception {
		return ((QCSSqlBuilder) sqlbuilder).getDetailDataSql();
	}

	protected List<Object> detailValues(HashMap<String, Object> paraMap) throws Exception {
		String date = paraMap.get("D_DATE").toString();
		String port = paraMap.get("ARRAY_C_ASS_CODE").toString();
		String year = date.split("-")[0];
		java.util.Date day = DateUtil.toDate(date);
		java.sql.Date actDate = new java.sql.Date(day.getTime());
		java.sql.Date stockDate = new java.sql.Date(DateUtil.getLastNatureDayOnMonth(DateUtil.nextMonth(day, -1)).getTime());
		Object[] newSide = { port, year + "00", stockDate };
		Object[] oldSide = { actDate, port };
		Object[] map = { port, year };

		List<Object> values = new ArrayList<Object>();
		add(values, map);
		add(values, oldSide);
		add(values, newSide);
		add(values, oldSide);
		add(values, map);
		add(values, oldSide);
		add(values, newSide);
		add(values, map);
		add(values, newSide);
		values.add(year);
		values.add(port);
		return values;
	}

	private static void add(List<Object> values, Object[] part) {
		for (Object v : part) {
			values.add(v);
		}
	}
}
