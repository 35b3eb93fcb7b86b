/*
 * Data access for KMX records. It adds no methods of its own, so every query and update comes from
 * GeneralDao, driven by the SQLBuilder passed in; KMXService passes a KMXSqlBuilder.
 */
package com.brabelor.fina.sc.kmx.dao;

import com.brabelor.framework.api.database.DbPool;
import com.brabelor.framework.api.mvc.dao.GeneralDao;
import com.brabelor.framework.api.mvc.dao.sql.SQLBuilder;

public class KMXDao extends GeneralDao {

	/*************************************************************************************************/
	/******************************************** 构造函数 *******************************************/
	/*************************************************************************************************/

	public KMXDao(DbPool pool, SQLBuilder sqlBuilder) {
		super(pool, sqlBuilder);
	}
}
