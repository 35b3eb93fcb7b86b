/*
 * Reads and replaces rows of the group/task relation table over pooled JDBC connections, taking
 * each SQL string from the KettleRelaSqlBuilder passed to the constructor. The cast of the
 * inherited builder sits inside every try, so a builder of another type surfaces as
 * DataAccessException. Both write methods run a batch of deletes by group code, then the inherited
 * insert on the same connection in one transaction, so each group is replaced as a whole. Every
 * method frees its statement and connection in finally, even after a return.
 */
package com.brabelor.kettle.kettlerela.dao;

import com.brabelor.framework.api.common.co.BasePojo;
import com.brabelor.framework.api.database.DbPool;
import com.brabelor.framework.api.exception.DataAccessException;
import com.brabelor.framework.api.mvc.dao.GeneralDao;
import com.brabelor.framework.api.mvc.dao.sql.SQLBuilder;
import com.brabelor.kettle.kettlerela.pojo.KettleRela;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class KettleRelaDao extends GeneralDao {
	
	//构造函数
	public KettleRelaDao(DbPool pool, SQLBuilder sqlBuilder) {
		super(pool, sqlBuilder);
	}
	
	/*
	 * 查询数据
	 */
	public   List<KettleRela>     getKettleRelaInfoByGroupCode(String groupCode){
		
		    List<KettleRela>     list=new ArrayList<KettleRela>();
			Connection conn = null;
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			try {
			
				String sql = ((KettleRelaSqlBuilder)sqlbuilder).getKettleRelaInfoByGroupCodeSQL();
				conn = loadNewConnection();
				pstmt = conn.prepareStatement(sql);
				// The SQL has a single placeholder, the group code.
				pstmt.setString(1, groupCode);
				rs = pstmt.executeQuery();
				while (rs.next()) {
					// Group name is not read here, unlike getAllKettleRelaInfo, so it stays null
					// on these objects.
					KettleRela kettleRela=new KettleRela();
					kettleRela.setC_GROUP_CODE(rs.getString("c_group_code"));
					kettleRela.setC_TASK_NAME(rs.getString("c_task_name"));
					kettleRela.setC_TASK_TYPE(rs.getString("c_task_type"));
					kettleRela.setC_TASK_DESC(rs.getString("c_task_desc"));
					list.add(kettleRela);
				} 
				// No matching rows gives an empty list, never null.
				return list;
				
			} catch (Exception ex) {
				throw new DataAccessException("查询失败", ex);
			} finally {
				closeResultSetFinal(rs);
				closeStatementFinal(pstmt);
				releaseConnection(conn);
			}
			
	}
	
	//先删除在更新数据
	public String updateByIds(List<BasePojo> pojoList){
		 
		  // Callers see only "Success" or an exception, because every failure path throws before
		  // this value would be returned.
		  String flag="fail";
		  Connection conn = null;
		  PreparedStatement pstmt = null;
		  try {
				String sql = ((KettleRelaSqlBuilder)sqlbuilder).getDelKettleRelaInfoByGroupCodeSQL();
				conn = loadNewConnection();
				// Auto-commit is switched off so the deletes and the insert below commit together
				// or not at all.
				conn.setAutoCommit(false);
				pstmt = conn.prepareStatement(sql);
				// One delete per pojo; several pojos sharing a group code queue repeat deletes,
				// and the later ones remove nothing.
				for(BasePojo basePojo:pojoList){
					KettleRela kettleRela=(KettleRela)basePojo;
					pstmt.setString(1, kettleRela.getC_GROUP_CODE());
					pstmt.addBatch();
				}
				pstmt.executeBatch();
				// Insert runs on the same connection after the deletes, so the list becomes the
				// whole group: a group holding 3 rows updated with 2 pojos ends with 2 rows.
				insert(pojoList, conn);
				conn.commit();
				// Auto-commit is restored before the connection is released back to the pool.
				conn.setAutoCommit(true);
			    flag="Success";
		  } catch (Exception ex) {
				endTransFinal(conn, true);
		        throw new DataAccessException("更新数据失败",ex);
		  } finally {
				closeStatementFinal(pstmt);
				releaseConnection(conn);
		  }
		  return flag;
	}
	
	//按任务组编码删除数据，然后再插入新数据
	public  List<String>  saveById(List<BasePojo>   pojoList){
		
		  List<String>  cidenList = new ArrayList<String>();
		  Connection conn = null;
		  PreparedStatement pstmt = null;
		  try {
				String sql = ((KettleRelaSqlBuilder)sqlbuilder).getDelKettleRelaInfoByGroupCodeSQL();
				conn = loadNewConnection();
				conn.setAutoCommit(false);
				pstmt = conn.prepareStatement(sql);
				for(BasePojo basePojo:pojoList){
					KettleRela kettleRela=(KettleRela)basePojo;
					pstmt.setString(1, kettleRela.getC_GROUP_CODE());
					pstmt.addBatch();
				}
				pstmt.executeBatch();
				// Same delete-then-insert as updateByIds, but keeps the identifiers insert returns
				// for the caller's message.
				cidenList = insert(pojoList, conn);
				conn.commit();
				conn.setAutoCommit(true);
			    
		  } catch (Exception ex) {
				endTransFinal(conn, true);
		        throw new DataAccessException("更新数据失败",ex);
		  } finally {
				closeStatementFinal(pstmt);
				releaseConnection(conn);
		  }
		  return cidenList;
	}
	
	/*
	 * 查询所有数据
	 */
	public   List<KettleRela>     getAllKettleRelaInfo(){
		
		List<KettleRela>     list=new ArrayList<KettleRela>();
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			String sql = ((KettleRelaSqlBuilder)sqlbuilder).getAllKettleRelaInfoSQL();
			conn = loadNewConnection();
			pstmt = conn.prepareStatement(sql);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				  KettleRela kettleRela=new KettleRela();
				  // This listing also fills group name, which the group-code query leaves empty.
				  kettleRela.setC_GROUP_CODE(rs.getString("c_group_code"));
				  kettleRela.setC_GROUP_NAME(rs.getString("c_group_name"));
				  kettleRela.setC_TASK_NAME(rs.getString("c_task_name"));
				  kettleRela.setC_TASK_TYPE(rs.getString("c_task_type"));
				  kettleRela.setC_TASK_DESC(rs.getString("c_task_desc"));
				  list.add(kettleRela);
			} 
			return list;
	   } catch (Exception ex) {
				throw new DataAccessException("查询失败", ex);
	   } finally {
				closeResultSetFinal(rs);
				closeStatementFinal(pstmt);
				releaseConnection(conn);
	   }
	}
	
}
