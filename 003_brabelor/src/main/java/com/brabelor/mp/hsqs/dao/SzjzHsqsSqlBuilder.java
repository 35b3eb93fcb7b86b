/*
 * Hands its table, recycle table, columns and ordering to TableSqlBuilder, whose condition query
 * therefore sorts by portfolio code, then adjust type.
 */
package com.brabelor.mp.hsqs.dao;

import com.brabelor.periphral.dao.TableSqlBuilder;

/**
 * SQL source for the accounting-rule settings (T_D_MP_HSQS).
 */
public class SzjzHsqsSqlBuilder extends TableSqlBuilder<SzjzHsqsColumnName> {
	public SzjzHsqsSqlBuilder() {
		super(SzjzHsqsTableName.userInfo, SzjzHsqsTableName.recycle, SzjzHsqsColumnName.class, "a.C_PORT_CODE, a.C_ADJUST_TYPE");
	}
}
