/*
 * Reads Kettle groups from the database with plain JDBC. queryCheckedGroup selects only rows whose
 * check state is 1. It maps each row to a KettleGroup with code, name and parent code, and returns
 * them in database order.
 */
package com.brabelor.kettle.kettlegroup.dao;

import com.brabelor.framework.api.database.DbPool;
import com.brabelor.framework.api.exception.DataAccessException;
import com.brabelor.framework.api.mvc.dao.GeneralDao;
import com.brabelor.framework.api.mvc.dao.sql.SQLBuilder;
import com.brabelor.kettle.kettlegroup.pojo.KettleGroup;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class KettleGroupDao extends GeneralDao {

	public KettleGroupDao(DbPool pool, SQLBuilder sqlBuilder) {
		super(pool, sqlBuilder);
	}
	
	public List<KettleGroup> queryCheckedGroup(){
		List<KettleGroup> list =new ArrayList<KettleGroup>();
		Connection conn=null;
		PreparedStatement pstmt=null;
		ResultSet rs=null;
		try {
			// Filters to rows with n_check_state equal to 1; with no such rows the method returns
			// an empty list.
			String sql = "select c_group_code,c_group_name,c_group_code_p from t_v_k_group where n_check_state = 1";
			conn=this.loadNewConnection();
			pstmt=conn.prepareStatement(sql);
			rs=pstmt.executeQuery();
			while(rs.next()){
				KettleGroup kettleGroup =new KettleGroup();
				kettleGroup.setC_GROUP_CODE(rs.getString("c_group_code"));
				kettleGroup.setC_GROUP_CODE_P(rs.getString("c_group_code_p"));
				kettleGroup.setC_GROUP_NAME(rs.getString("c_group_name"));
				list.add(kettleGroup);
			}
		} catch (Exception ex) {
			// Any failure in connecting, preparing or reading is wrapped in DataAccessException.
			throw new DataAccessException("查询失败", ex);
		}finally{
			// Closes the result set, then the statement, then releases the connection, whether or
			// not the query failed.
			this.closeResultSetFinal(rs);
			this.closeStatementFinal(pstmt);
			this.releaseConnection(conn);
		}
		return list;
	}
}
