/*
 * Data-access object that hands a connection pool and SQL builder to GeneralDao and also keeps the
 * builder as its specific subtype.
 */
package com.brabelor.mp.hsqs.dao;

import com.brabelor.framework.api.database.DbPool;
import com.brabelor.framework.api.mvc.dao.GeneralDao;
import com.brabelor.framework.api.mvc.dao.sql.SQLBuilder;

public class SzjzHsqsDao extends GeneralDao{
	private SzjzHsqsSqlBuilder szjzHsqsSqlBuilder = null;
	
	public SzjzHsqsDao(DbPool pool, SQLBuilder sqlBuilder) {
		super(pool, sqlBuilder);
		// The cast throws ClassCastException unless the builder passed in is a SzjzHsqsSqlBuilder.
		szjzHsqsSqlBuilder = (SzjzHsqsSqlBuilder)sqlBuilder;
	}
	
}
