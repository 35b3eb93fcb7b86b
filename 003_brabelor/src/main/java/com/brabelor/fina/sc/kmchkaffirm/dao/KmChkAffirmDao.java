/*
 * Reads and deletes confirmation records for check plans. getDbKmAffirm binds a plan code and a
 * check date to the builder's query and maps each row to a KmChkAffirm. delKmAffirm joins the plan
 * codes of the given records into one comma-separated string and deletes them with a single
 * statement. Each method opens its own connection, releases it in finally and wraps failures in
 * DataAccessException.
 */
package com.brabelor.fina.sc.kmchkaffirm.dao;

import com.brabelor.framework.api.common.co.BasePojo;
import com.brabelor.framework.api.database.DbPool;
import com.brabelor.framework.api.database.ResultSetTools;
import com.brabelor.framework.api.exception.DataAccessException;
import com.brabelor.framework.api.mvc.dao.GeneralDao;
import com.brabelor.framework.api.mvc.dao.sql.SQLBuilder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kmchkaffirm.pojo.KmChkAffirm;

public class KmChkAffirmDao extends GeneralDao{
	
	private KmChkAffirmSqlBuilder kmChkAffirmSqlBuilder = null;

	public KmChkAffirmDao(DbPool pool, SQLBuilder sqlBuilder) {
		super(pool, sqlBuilder);
		// The builder passed in is cast, so it must be a KmChkAffirmSqlBuilder or construction
		// fails with a ClassCastException.
		this.kmChkAffirmSqlBuilder = (KmChkAffirmSqlBuilder)sqlBuilder;
	}
	
	/**
	 * 通过计划ID，数据日期获取科目核对确认信息数据
	 */
	public List<BasePojo> getDbKmAffirm(HashMap<String,String> paraDict){
		Connection conn = null;
		String sql = "";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		List<BasePojo> reKmAffirmList = new ArrayList<BasePojo>();
		KmChkAffirm kmChkAffirm = null;
		ResultSetTools rsTools = null;
		String planCode = paraDict.get("C_PLAN_CODE");
		String checkDate = paraDict.get("D_CHECK");
		try{
			conn = loadNewConnection();
			sql = kmChkAffirmSqlBuilder.getKmAffirmByPlanCodeSql();
			logger.debug(sql);
			rsTools = new ResultSetTools(dbNameResolver, sqlbuilder);
			pstmt = conn.prepareStatement(sql);
			// Parameter order follows the builder's query: plan code first, check date second.
			pstmt.setString(1, planCode);
			pstmt.setString(2, checkDate);
			// No matching rows give an empty list, never null.
			rs = pstmt.executeQuery();
			while(rs.next()){
				kmChkAffirm = (KmChkAffirm) rsTools.ResultToBean(rs, KmChkAffirm.class);
				reKmAffirmList.add(kmChkAffirm);
			}
		}catch(Exception ex){
			throw new DataAccessException(ex.getMessage(), ex);
		}finally{
			closeResultSetFinal(rs);
			closeStatementFinal(pstmt);
            releaseConnection(conn);
		}
		return reKmAffirmList;
	}
	
	/**
	 * 删除传入科目核对信息表信息
	 */
	public void delKmAffirm(List<BasePojo> dbKmAffirmList){
		Connection conn = null;
		String delSql = "";
		PreparedStatement pstmt = null;
		try{
			conn = loadNewConnection();
			conn.setAutoCommit(false);
			//删除sql
			delSql = kmChkAffirmSqlBuilder.delChkAffirmSql();
			StringBuffer planCodeBuffer = new StringBuffer();
			// Example: records with codes A and B build "A,B,", and the substring below drops the
			// trailing comma to give "A,B".
			for(BasePojo pojo : dbKmAffirmList){
				KmChkAffirm chkAffirm = (KmChkAffirm) pojo; 
				planCodeBuffer.append(chkAffirm.getC_PLAN_CODE()+",");
			}
			String planCodeString = planCodeBuffer.toString();
			pstmt = conn.prepareStatement(delSql);
			// An empty record list leaves the string empty, so substring(0, -1) throws, and that
			// surfaces as a DataAccessException.
			pstmt.setArray(1, sqlOverLongCondition(planCodeString.substring(0,planCodeString.length()-1)));
			pstmt.executeUpdate();
			// Auto-commit is restored after the commit, before the connection is released.
			conn.commit();
			conn.setAutoCommit(true);
		}catch(Exception ex){
			throw new DataAccessException("删除科目核对结果信息失败："+ex.getMessage(), ex);
		}finally{
			closeStatementFinal(pstmt);
            releaseConnection(conn);
		}
	}
}
