/*
 * Deletes plans together with the KMX records that belong to them, inside one transaction. For
 * each plan, deletePlanById deletes the plan row through GeneralDao.deleteById on a shared
 * connection. It also queues a KMX delete keyed by the plan's C_PLAN_CODE. That KMX statement
 * comes from a separate KMXSqlBuilder, held alongside the plan builder given to the constructor.
 */
package com.brabelor.fina.sc.kmxplan.dao;

import com.brabelor.fina.sc.kmx.dao.KMXSqlBuilder;
import com.brabelor.fina.sc.kmxplan.pojo.KmxPlan;
import com.brabelor.framework.api.common.co.BasePojo;
import com.brabelor.framework.api.database.DbPool;
import com.brabelor.framework.api.mvc.dao.GeneralDao;
import com.brabelor.framework.api.mvc.dao.sql.SQLBuilder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

public class KmxPlanDao extends GeneralDao {

	private KMXSqlBuilder kmxSqlBuilder = null;

	/*************************************************************************************************/
	/******************************************** 构造函数 *******************************************/
	/*************************************************************************************************/

	/**
	 * @param pool
	 * @param sqlBuilder
	 */
	public KmxPlanDao(DbPool pool, SQLBuilder sqlBuilder) {
		super(pool, sqlBuilder);
		kmxSqlBuilder = new KMXSqlBuilder();
	}

	/*************************************************************************************************/
	/******************************************** 接口实现 *******************************************/
	/*************************************************************************************************/




	public void deletePlanById(List<BasePojo> pojoList) throws Exception {

		Connection conn = null;
		PreparedStatement pstmt = null;
		String sql = "";
		try {
			conn = loadNewConnection();
			// Auto-commit is off so that the plan deletes and the batched KMX deletes commit
			// together.
			conn.setAutoCommit(false);
			// 首先删除科目信息
			List<String> paraNameList = new ArrayList<String>();
			paraNameList.add("C_PLAN_CODE");
			sql = kmxSqlBuilder.getDeleteByConditionSql(paraNameList);
			logger.debug(sql);
			pstmt = conn.prepareStatement(sql);
			// With a null or empty list nothing is executed, and the empty transaction is simply
			// committed.
			if (pojoList != null && pojoList.size() > 0) {
				for (BasePojo pojo : pojoList) {
					super.deleteById(pojo, conn);
					// 删除科目信息
					pstmt.setString(1, ((KmxPlan)pojo).getC_PLAN_CODE());
					pstmt.addBatch();
				}
				pstmt.executeBatch();
			}

			conn.commit();
			conn.setAutoCommit(true);
		} catch (Exception e) {
			// On any failure the connection is passed to endTransFinal before the exception is
			// logged and rethrown. The finally block closes the statement and releases the
			// connection in every case.
			endTransFinal(conn, true);
			logger.log(e.getMessage());
			throw e;
		} finally {
			closeStatementFinal(pstmt);
			releaseConnection(conn);
		}
	}
}
