/*
 * Runs JDBC statements for the check-map table, taking SQL text from the KMChkMapSqlBuilder passed
 * to the constructor and binding the values itself. Each method opens its own connection and, in
 * finally, closes the result set and statement and releases the connection. Query methods turn
 * rows into pojos, through this class's ResultToBean or through ResultSetTools. The three batch
 * methods bind plan code, external code and map type from each KMChkMap. Query failures are
 * wrapped in RuntimeException, while delete, audit and unaudit failures are rethrown unchanged.
 */
package com.brabelor.fina.sc.kmchkmap.dao;

import com.brabelor.fina.sc.kmchkmap.pojo.KMChkMap;
import com.brabelor.framework.api.common.co.AuditableParamPojo;
import com.brabelor.framework.api.common.co.BasePojo;
import com.brabelor.framework.api.common.co.IEffectivable;
import com.brabelor.framework.api.common.co.PageInation;
import com.brabelor.framework.api.database.DbPool;
import com.brabelor.framework.api.database.ResultSetTools;
import com.brabelor.framework.api.mvc.dao.DaoAssistance;
import com.brabelor.framework.api.mvc.dao.GeneralDao;
import com.brabelor.framework.api.mvc.dao.sql.SQLBuilder;
import com.brabelor.framework.util.DateUtil;
import com.brabelor.framework.util.PojoUtils;

import java.beans.PropertyDescriptor;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class KMChkMapDao extends GeneralDao {

	private KMChkMapSqlBuilder kmChkMapSqlBuilder;

	public KMChkMapDao(DbPool pool, SQLBuilder sqlBuilder) {
		super(pool, sqlBuilder);
		// The builder must be a KMChkMapSqlBuilder; any other type fails here with
		// ClassCastException.
		this.kmChkMapSqlBuilder = (KMChkMapSqlBuilder) sqlBuilder;
	}

	
	/**
	 * 获取当前计划中科目映射中最大的排序号
	 * @param cPlanCode 用户选中的计划
	 * @return 
	 */
	public BigDecimal getCurrentMaxMapOrder(String cPlanCode){
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		// Stays ZERO when no row comes back.
		BigDecimal currentMapOrder = BigDecimal.ZERO;
		String sql = "";
		try {
			conn = loadNewConnection();
			sql = kmChkMapSqlBuilder.getMaxMapOrderSql();
			logger.debug(sql);
			pstmt = conn.prepareStatement(sql);
			
			//设置pstmt的值
			pstmt.setString(1, cPlanCode);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				// Only the first row is read. If N_MAP_ORDER is SQL NULL, getBigDecimal returns
				// null, so the ZERO default holds only when no row comes back.
				currentMapOrder = rs.getBigDecimal("N_MAP_ORDER");
			}
		    
		} catch (Exception e) {
			// The error is logged and passed to the caller.
			logger.log(e.getMessage());
			throw new RuntimeException(e);
		} finally {
			closeResultSetFinal(rs);
			closeStatementFinal(pstmt);
			releaseConnection(conn);
		}
		return currentMapOrder;
	}
	
	
	/**
	 * 分页查询
	 * 根据用户选择得到查询条件
	 * @param paraMap 查询条件
	 * @param page 分页元素，用来给查询语句添加分页功能
	 * @param clazz
	 * @return 返回List集合
	 */
	public List<BasePojo> queryByConditionPage(HashMap<String, Object> paraMap,
			PageInation page, Class<?> clazz) {
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		List<BasePojo> pojoList = new ArrayList<BasePojo>();
		String sql = "";
		try {
			conn = loadNewConnection();
			// 获得sql语句
			sql = kmChkMapSqlBuilder.getQueryConditionSql(paraMap);
			// 使用分页
			sql = buildPagingSql(sql, page);
			pstmt = conn.prepareStatement(sql);
			// 输出sql语句
			logger.debug(sql);
			// 设置 pstmt的值
			setPstmtValue(pstmt, paraMap, 1);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				// 查询结果赋值给实体
				BasePojo pojo = this.ResultToBean(rs, clazz);
				pojoList.add(pojo);
			}
		} catch (Exception e) {
			// On error the failure is logged and passed to the caller.
			logger.log(e.getMessage());
			throw new RuntimeException(e);
		} finally {
			closeResultSetFinal(rs);
			closeStatementFinal(pstmt);
			releaseConnection(conn);
		}
		return pojoList;
	}
	
	/**
	 * 非分页查询。
	 * @param paraMap 查询条件
	 * @param clazz
	 * @return 返回List集合
	 */
	public List<BasePojo> queryByCondition(HashMap<String, Object> paraMap,
			Class<?> clazz) {
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		List<BasePojo> pojoList = new ArrayList<BasePojo>();
		String sql = "";
		try {
			conn = loadNewConnection();
			// 获得sql语句
			sql = kmChkMapSqlBuilder.getQueryConditionSql(paraMap);
			pstmt = conn.prepareStatement(sql);
			// 输出sql语句
			logger.debug(sql);
			// 设置 pstmt的值
			setPstmtValue(pstmt, paraMap, 1);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				// 查询结果赋值给实体
				BasePojo pojo = this.ResultToBean(rs, clazz);
				pojoList.add(pojo);
			}
		} catch (Exception e) {
			logger.log(e.getMessage());
			throw new RuntimeException(e);
		} finally {
			closeResultSetFinal(rs);
			closeStatementFinal(pstmt);
			releaseConnection(conn);
		}
		return pojoList;
	}
	
	/**
	 * 自定义实体查询。
	 * @param paraMap 查询条件
	 * @param clazz
	 * @return 返回List集合
	 */
	@SuppressWarnings("unchecked")
	public  List<BasePojo> queryByMyCondition(HashMap<String, Object> paraMap,
			Class<?> clazz) {
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		List<BasePojo> pojoList = new ArrayList<BasePojo>();
		ResultSetTools rsTools = null;
		String sql = "";
		try {
			// Rows are mapped by ResultSetTools, so the property and column skips in this class's
			// ResultToBean do not apply here.
			rsTools = new ResultSetTools(dbNameResolver, sqlbuilder);
			conn = loadNewConnection();
			// 获得sql语句
			sql = kmChkMapSqlBuilder.getQueryMyConditionSql(paraMap);
			pstmt = conn.prepareStatement(sql);
			// 输出sql语句
			logger.debug(sql);
			// 设置 pstmt的值
			setPstmtValue(pstmt, paraMap, 1);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				// 查询结果赋值给实体
				BasePojo t = rsTools.ResultToBean(rs, clazz);
				pojoList.add(t);
			}
		} catch (Exception e) {
			logger.log(e.getMessage());
			throw new RuntimeException(e);
		} finally {
			closeResultSetFinal(rs);
			closeStatementFinal(pstmt);
			releaseConnection(conn);
		}
		return pojoList;
	}

	// 根据查询条件删除实体
	public void deleteByCondition(HashMap<String, Object> paraMap)
			throws Exception {
		Connection conn = null;
		PreparedStatement pstmt = null;
		String sql = "";
		try {
			conn = loadNewConnection();
			// 获得sql语句
			sql = kmChkMapSqlBuilder.getDeleteByConditionSql(paraMap);
			pstmt = conn.prepareStatement(sql);
			// 输出sql语句
			logger.debug(sql);
			// 设置 pstmt的值
			setPstmtValue(pstmt, paraMap, 1);
			// The update count is ignored. A missing key leaves fewer parameters bound than a
			// builder placeholder may expect.
			pstmt.executeUpdate();
		} catch (Exception e) {
			logger.log(e.getMessage());
			// Rethrows the original checked exception, unlike the query methods, which wrap it.
			throw e;
		} finally {
			closeStatementFinal(pstmt);
			releaseConnection(conn);
		}
	}

	// 根据主键删除多个实体
	public void deleteByPK(List<BasePojo> list) throws Exception{
		Connection conn = null;
		PreparedStatement pstmt = null;
		String sql = "";
		try {
			// A null or empty list does nothing and opens no connection.
			if (list != null && list.size() > 0) {
				conn = loadNewConnection();
				// 获得sql语句
				sql = kmChkMapSqlBuilder.getDeleteByPKSql();
				// 输出sql语句
				logger.debug(sql);
				pstmt = conn.prepareStatement(sql);
				
				// 设置 pstmt的值
				for(BasePojo pojo:list){
					// Every element must be a KMChkMap. Any other type throws ClassCastException
					// before executeBatch, so nothing in the list is sent.
					KMChkMap kmChkMap = (KMChkMap)pojo;
					pstmt.setString(1, kmChkMap.getC_PLAN_CODE());
					pstmt.setString(2, kmChkMap.getC_KM_CODE_EX());
					pstmt.setString(3, kmChkMap.getC_MAP_TYPE());
			        pstmt.addBatch();
				}
				// All rows go to the database as one batch on one statement.
				pstmt.executeBatch();
			}
		} catch (Exception e) {
			e.printStackTrace();
		    throw e;
		} finally {
			closeStatementFinal(pstmt);
			releaseConnection(conn);
		}
	}
	
	// 根据主键审核多个实体
	public void auditByPK(List<BasePojo> list) throws Exception{
		Connection conn = null;
		PreparedStatement pstmt = null;
		String sql = "";
		try {
			if (list != null && list.size() > 0) {
				conn = loadNewConnection();
				// 获得sql语句
				sql = kmChkMapSqlBuilder.getAuditByPKSql();
				// 输出sql语句
				logger.debug(sql);
				pstmt = conn.prepareStatement(sql);
				
				// 设置 pstmt的值
				for(BasePojo pojo:list){
					// The pojo itself is changed: its audit date is set to the current time before
					// it is read back for binding.
					if(pojo instanceof AuditableParamPojo){
		        		((AuditableParamPojo) pojo).setAuditDate(DateUtil.getNow("yyyyMMdd HH:mm:ss"));
		        	}
					KMChkMap kmChkMap = (KMChkMap)pojo;
					// Positions 1–2 are the audit date and operator, and 3–5 are the key columns;
					// getAuditByPKSql must use that order.
					pstmt.setString(1, kmChkMap.getAuditDate());
					pstmt.setString(2, kmChkMap.getOperator());
					pstmt.setString(3, kmChkMap.getC_PLAN_CODE());
					pstmt.setString(4, kmChkMap.getC_KM_CODE_EX());
					pstmt.setString(5, kmChkMap.getC_MAP_TYPE());
			        pstmt.addBatch();
				}
				pstmt.executeBatch();
			}
		} catch (Exception e) {
			e.printStackTrace();
		    throw e;
		} finally {
			closeStatementFinal(pstmt);
			releaseConnection(conn);
		}
	}
	
	// 根据主键反审核多个实体
	public void unAuditByPK(List<BasePojo> list) throws Exception{
		Connection conn = null;
		PreparedStatement pstmt = null;
		String sql = "";
		try {
			if (list != null && list.size() > 0) {
				conn = loadNewConnection();
				// 获得sql语句
				sql = kmChkMapSqlBuilder.getUnAuditByPKSql();
				// 输出sql语句
				logger.debug(sql);
				pstmt = conn.prepareStatement(sql);
				
				// 设置 pstmt的值
				for(BasePojo pojo:list){
					// Unaudit also stamps the current time as the audit date and uses the same
					// five-parameter layout as auditByPK.
					if(pojo instanceof AuditableParamPojo){
		        		((AuditableParamPojo) pojo).setAuditDate(DateUtil.getNow("yyyyMMdd HH:mm:ss"));
		        	}
					KMChkMap kmChkMap = (KMChkMap)pojo;
					pstmt.setString(1, kmChkMap.getAuditDate());
					pstmt.setString(2, kmChkMap.getOperator());
					pstmt.setString(3, kmChkMap.getC_PLAN_CODE());
					pstmt.setString(4, kmChkMap.getC_KM_CODE_EX());
					pstmt.setString(5, kmChkMap.getC_MAP_TYPE());
			        pstmt.addBatch();
				}
				pstmt.executeBatch();
			}
		} catch (Exception e) {
			e.printStackTrace();
		    throw e;
		} finally {
			closeStatementFinal(pstmt);
			releaseConnection(conn);
		}
	}
	

	/**
	 * 设置sql中的值
	 * @param pstmt pstmt对象
	 * @param paraMap 查询条件
	 * @param position sql语句中起始循环点 如：select * from aaa where a = ? and b = ?
	 * 其中a和b是要设置值的字段， 那么这里的position就是1了。
	 */
	private void setPstmtValue(PreparedStatement pstmt,
			HashMap<String, Object> paraMap, int position) {
		// Binding errors are printed and swallowed, so a bad value shows up only when the
		// statement executes.
		try {
			if (paraMap != null) {
				// 设置每一个字段的值
				if (paraMap.containsKey("C_PLAN_CODE")) {
					// Each value is cast to String, passed through sqlOverLongCondition and bound
					// with setArray. A non-String value throws ClassCastException, which is caught
					// below.
					pstmt.setArray(position++, sqlOverLongCondition((String) paraMap
									.get("C_PLAN_CODE")));
				}

				if (paraMap.containsKey("C_KM_CODE_EX")) {
					pstmt.setArray(position++, sqlOverLongCondition((String) paraMap
									.get("C_KM_CODE_EX")));
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Creates the pojo through its no-arg constructor, walks its property descriptors, maps each
	 * property to a column name, reads that column by name, converts the value and calls the
	 * setter.
	 */
	@SuppressWarnings("unchecked")
	public BasePojo ResultToBean(ResultSet rs, Class<?> pojoClass)
			throws Exception {
		// 新建pojo
		BasePojo pojo = (BasePojo) pojoClass.newInstance();
		// 取pojo元数据信息
		PropertyDescriptor[] props = PojoUtils.getPropertyDescriptors(pojo);
		// 临时变量，用于保存pojo属性
		PropertyDescriptor prop = null;
		// 临时变量，用于属性名称
		String name = "";
		// 临时变量，用于字段名称
		String columnName = "";
		// 临时变量，用于字段值
		Object resValue = null;

		for (int i = 0; i < props.length; i++) {
			prop = props[i];

			if (!DaoAssistance.isSetValue(prop)) {
				continue;
			}
			name = prop.getName();
			// IEffectivable pojos keep startUseDate and endUseDate. Other pojos skip those two
			// plus C_KM_CODE_IN and C_IDEN by property name.
			if (pojo instanceof IEffectivable) {
				// 如果有效性，不处理
			} else if ("startUseDate".equals(name) || "endUseDate".equals(name) || "C_KM_CODE_IN".equals(name) || "C_IDEN".equals(name)) {
				//  忽略非数据库管理字段
				continue;
			}
			columnName = sqlbuilder.getColumnNameByProperty(dbNameResolver,
					name);
			// An empty column name, or a column named C_KM_CODE_IN or C_IDEN, is skipped for every
			// pojo type, including IEffectivable ones.
			if ("".equals(columnName) || "C_KM_CODE_IN".equals(columnName) || "C_IDEN".equals(columnName)) {
				continue;
			}
			try {
				// A column missing from the result set fails with the cause message followed by "
				// : " and the column name, e.g. "... : N_MAP_ORDER".
				resValue = rs.getObject(columnName);
			} catch (Exception e) {
				throw new Exception(new StringBuilder(String.valueOf(e.getMessage()))
				.append(" : ").append(columnName).toString());
			}

			// SQL NULL leaves the property at whatever value the constructor gave it.
			if (resValue == null) {
				continue;
			}
			resValue = DaoAssistance.resultSetValueConvert(resValue, prop);

			try {
				prop.getWriteMethod().invoke(pojo, new Object[] { resValue });
			} catch (Exception e) {
				throw new Exception(new StringBuilder(String.valueOf(e.getMessage()))
				.append(" : ").append(columnName).toString());
			}

		}
		
		return pojo;
	}
	
	
}
