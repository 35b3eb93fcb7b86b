/*
 * Builds Oracle SQL for the group detail table T_V_D_GROUP_DETAIL, whose rows are joined to groups
 * in T_V_D_GROUP by C_GROUP_CODE. The count and list queries are assembled from the names in
 * paraNameList: group codes choose a CONNECT BY subtree, SqlUtil adds check-state conditions on
 * alias B, and the hadBeenRelationed name adds a C_S_CODE filter. Bind values must be supplied in
 * the order the placeholders are emitted: tree codes in list order, then the check-state clause,
 * then C_S_CODE. The remaining methods return fixed statements for pair-uniqueness checks, full
 * reads and lookups by scene.
 */
package com.brabelor.elecreco.oraclezz.zhzd.dao;

import com.brabelor.framework.api.mvc.dao.sql.DBNameResolver;
import com.brabelor.framework.api.mvc.dao.sql.SQLBuilder;
import com.brabelor.framework.api.mvc.dao.sql.SqlUtil;
import com.brabelor.framework.api.util.StringUtil;

import java.util.List;

public class ZhzdSqlBuilder implements SQLBuilder {

    public String buildDeleteSql(DBNameResolver arg0) {
	return null;
    }

    public String buildInsertSql(DBNameResolver arg0) {
	return null;
    }

    public String buildSelectSql(DBNameResolver arg0) {
	return null;
    }

    public String buildUpdateSql(DBNameResolver arg0) {
	return null;
    }

    @Override
    public String getColumnNameByProperty(DBNameResolver dbnameresolver,
	    String propertyName) {
	return dbnameresolver.getColumnName(ZhzdColumnName.valueOf(propertyName));
    }
    
    public String getUniqueSql(){
    	// Takes two bind values, the source code and then the target code; a count above 0 means
    	// the pair is already stored.
    	return "SELECT COUNT(*) FROM T_V_D_GROUP_DETAIL WHERE C_S_CODE = ? AND C_T_CODE = ?";
    }

    public String getLogSequenceName(DBNameResolver dbnameresolver) {
	return dbnameresolver.getLogSequenceName(ZhzdTableName.corporg);
    }

    @Override
    public String getQueryConditionCountSql(List<String> paraNameList) throws Exception {
    	StringBuffer whereSql = new StringBuffer();//针对已对照显示
    	boolean ishadBeenRelationed = false;    	
    	String retSql = ""; 
    	StringBuffer buf = new StringBuffer();
    	StringBuffer valueFieldbuf = new StringBuffer();
    	StringBuffer whereStringbuf = new StringBuffer();//查询用
		try {
			
			//拼接修复各字段信息对应关系
			for(String fieldName : paraNameList){
				 // Each group code name adds a START WITH condition. For example, [C_GROUP_CODE]
				 // yields "A.C_GROUP_CODE = ?", and the join then covers that group and every
				 // group below it.
				 if("C_GROUP_CODE_P".equals(fieldName)){
					 valueFieldbuf.append(" A.C_GROUP_CODE_P = ? AND ");				
				}else if("C_GROUP_CODE".equals(fieldName)){
					 valueFieldbuf.append(" A.C_GROUP_CODE = ? AND ");		
				}else if("hadBeenRelationed".equals(fieldName)){//模型对照
					ishadBeenRelationed = true;
					// The C_S_CODE filter is emitted only when that name is also in the list;
					// otherwise the flag adds nothing to this count.
					if(paraNameList.contains("C_S_CODE")){
						whereSql.append("WHERE C_S_CODE = ?");
					}
				}				
				
			}
			if(valueFieldbuf.length()>0){
				StringUtil.delLastSplitMark(valueFieldbuf, " AND ");	
			}
			
			whereStringbuf.append(SqlUtil.getCheckStateClause(paraNameList, "B"));
			if(whereStringbuf.length()>0)
				StringUtil.delLastSplitMark(whereStringbuf, " AND ");
			
			buf.append(" select count(*) AS CNT ");					
			 buf.append(" from T_V_D_GROUP_DETAIL b join (SELECT C_GROUP_CODE_P,C_GROUP_CODE FROM T_V_D_GROUP A ");
			 // With no group code given, the subquery is unfiltered and every group in T_V_D_GROUP
			 // takes part in the join.
			 if(valueFieldbuf.length()>0){
				 buf.append(" START WITH ").append(valueFieldbuf);
				 buf.append(" connect by prior a.C_GROUP_CODE = a.C_GROUP_CODE_P ");
			 }			 
			 buf.append(") C ON B.C_GROUP_CODE = C.C_GROUP_CODE  ");
			 if(whereStringbuf.length()>0){
				 buf.append(" where ").append(whereStringbuf);
				 if(whereSql.length()>0){
					 // When a where clause already exists, the first five characters "WHERE"
					 // become " AND". This turns "WHERE C_S_CODE = ?" into " AND C_S_CODE = ?",
					 // which extends that clause.
					 whereSql.replace(0, 5, " AND");
				 }
			 }
			 retSql = buf.toString(); 		
			 if(ishadBeenRelationed){				
				// Appended after the join and any check-state clause. The trailing spaces on the ON
				// clause keep the condition separate.
				retSql = buf.append(whereSql).toString(); 
			 }
			return retSql;
		} catch (Exception ex) {
			throw ex;
		} finally {
			StringUtil.clearStringBuffer(buf);
			StringUtil.clearStringBuffer(whereSql);
		}
    }

    @Override
    public String getQueryConditionSql(List<String> paraNameList) throws Exception {
    	String retSql = "";
    	String querySql = "";
    	StringBuffer whereSql = new StringBuffer();//针对已对照显示
    	StringBuffer buf = new StringBuffer();
    	StringBuffer valueFieldbuf = new StringBuffer();
    	StringBuffer whereStringbuf = new StringBuffer();//查询用
		boolean IshadBeenRelationed = false;
		try {
			for(String fieldName : paraNameList){
				 if("C_GROUP_CODE_P".equals(fieldName)){//显示组织下级
					 valueFieldbuf.append(" A.C_GROUP_CODE_P = ? AND ");				
				}else if("C_GROUP_CODE".equals(fieldName)){//显示组织
					 valueFieldbuf.append(" A.C_GROUP_CODE = ? AND ");		
				}else if("hadBeenRelationed".equals(fieldName)){//显示已对照
					IshadBeenRelationed = true;
					if(paraNameList.contains("C_S_CODE")){
						whereSql.append("WHERE C_S_CODE = ?");
					}
				}		
			}
			
			whereStringbuf.append(SqlUtil.getCheckStateClause(paraNameList, "B"));//查询条件用	
			
			if(valueFieldbuf.length()>0){
				StringUtil.delLastSplitMark(valueFieldbuf, " AND ");	
			}
			
			if(whereStringbuf.length()>0)
				StringUtil.delLastSplitMark(whereStringbuf, " AND ");
			 // Unlike the count, the list query also returns the scene and name of each detail's
			 // group, ordered by check state and then by source code.
			 buf.append(" SELECT B.*,C.C_DV_SCENE,C.C_GROUP_NAME ");
			 buf.append(" FROM T_V_D_GROUP_DETAIL B JOIN ");
			 buf.append("(SELECT C_GROUP_CODE_P ,C_GROUP_NAME, C_GROUP_CODE,A.C_DV_SCENE FROM T_V_D_GROUP A ");
			 if(valueFieldbuf.length()>0){
				 buf.append(" START WITH ").append(valueFieldbuf);
				 buf.append(" connect by prior a.C_GROUP_CODE = a.C_GROUP_CODE_P ");
			 }			 
			 buf.append(" ) C ON B.C_GROUP_CODE = C.C_GROUP_CODE ");
			 if(whereStringbuf.length()>0)
				 buf.append(new StringBuilder(" where ").append(whereStringbuf).toString());
			 buf.append("   ORDER BY N_CHECK_STATE, B.C_S_CODE ");
			 if(IshadBeenRelationed){
				 // Here the C_S_CODE filter is applied by wrapping the ordered query in an outer
				 // select, for example "SELECT * FROM ( ... ) WHERE C_S_CODE = ?". It therefore
				 // never merges with the inner where clause.
				 querySql =  new StringBuilder("SELECT *  FROM ( ").append(buf.toString()).
						 		append(" ) ").append(whereSql).toString();									
				 return querySql;
			 }else{
				 retSql = buf.toString(); 	
				 return retSql;
			 }
		} catch (Exception ex) {
			throw ex;
		} finally {
			StringUtil.clearStringBuffer(buf);
			StringUtil.clearStringBuffer(whereStringbuf);
			StringUtil.clearStringBuffer(whereSql);
		}
    }
    
    public String getAllDataSql(){
    	StringBuffer buf = new StringBuffer();
		buf.append("SELECT * FROM T_V_D_GROUP_DETAIL");
		return buf.toString();
    }

    public String getSqlByType(){
		StringBuffer buf = new StringBuffer();
		buf.append(" SELECT A.* FROM T_V_D_GROUP_DETAIL A JOIN T_V_D_GROUP B");
		// Takes a single bind value, a collection of scene codes unnested with TABLE(?), and
		// returns the details of groups in any of those scenes.
		buf.append(" ON A.C_GROUP_CODE = B.C_GROUP_CODE WHERE B.C_DV_SCENE IN(SELECT * FROM TABLE(?))");
		return buf.toString();
    }

    public String getRecycleTableName(DBNameResolver dbnameresolver) {
	return dbnameresolver.getTableName(ZhzdTableName.recycle);
    }

    @Override
    public String getTableName(DBNameResolver dbnameresolver) {
	return dbnameresolver.getTableName(ZhzdTableName.corporg);
    }

    private void setWhereSql(StringBuffer valueFieldbuf,
			List<String> paraNameList) {
		valueFieldbuf.append(SqlUtil.getCheckStateClause(paraNameList, "A"));
		for(String fieldName : paraNameList){
			if("C_GROUP_CODE_P".equals(fieldName)){
				valueFieldbuf.append(" A.C_GROUP_CODE_P = ? AND ");
			}else if("C_GROUP_CODE".equals(fieldName)){
				valueFieldbuf.append(" A.C_GROUP_CODE = ? AND ");
			}else if("SearchUnAudit".equals(fieldName)){
				valueFieldbuf.append(" A.N_CHECK_STATE = ? AND ");
			}
		}
		if(valueFieldbuf.length()>0){
			StringUtil.delLastSplitMark(valueFieldbuf, " AND ");	
		}
	}

	public String specificSceneConvert(){
		StringBuffer buf = new StringBuffer();
		// Takes two bind values in order: the scene code, then the source code to translate. It
		// returns the matching group, source and target codes.
		buf.append(" select dict.c_group_code, dict.c_s_code, dict.c_t_code ");
		buf.append(" from T_V_D_GROUP_DETAIL dict ");
		buf.append(" join (select c_group_code, c_dv_scene ");
		buf.append(" from t_v_d_group where c_dv_scene = ?) dg ");
		buf.append(" on dict.c_group_code = dg.c_group_code ");
		buf.append(" where c_s_code = ? ");
		return buf.toString();
	}
	
	public String getSwithDataSql(){
		// Takes one bind value, the scene code, and returns the groups of that scene.
		String sql="SELECT * FROM T_V_D_GROUP WHERE  C_DV_SCENE = ?";
		return sql;
	}
}
