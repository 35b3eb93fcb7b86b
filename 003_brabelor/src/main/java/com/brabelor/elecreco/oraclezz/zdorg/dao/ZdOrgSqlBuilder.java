/*
 * Supplies Oracle SQL for the organisation group table T_V_D_GROUP, mainly hierarchical queries
 * that walk the tree down from rows whose parent code is '[root]'. Table and recycle-table names
 * come from ZdOrgTableName through the given DBNameResolver, and column names come from
 * ZdOrgColumnName. The query strings built here are fixed and contain no bind placeholders.
 */
package com.brabelor.elecreco.oraclezz.zdorg.dao;

import com.brabelor.framework.api.mvc.dao.sql.DBNameResolver;
import com.brabelor.framework.api.mvc.dao.sql.SQLBuilder;

import java.util.List;

public class ZdOrgSqlBuilder implements SQLBuilder {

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
	// The property name is passed unchanged to ZdOrgColumnName.valueOf, so it must match one of
	// its names exactly.
	return dbnameresolver.getColumnName(ZdOrgColumnName.valueOf(propertyName));
    }

    public String getLogSequenceName(DBNameResolver arg0) {
	return arg0.getLogSequenceName(ZdOrgTableName.corporg);
    }

    @Override
    public String getQueryConditionCountSql(List<String> paraNameList) throws Exception {
	return null;
    }

    @Override
    public String getQueryConditionSql(List<String> paraNameList) throws Exception {
	// The paraNameList argument is not read, so every call returns the same tree query, limited to
	// rows with N_CHECK_STATE of at least 0.
	StringBuffer buf = new StringBuffer();
	
	buf.append("select a.* from T_V_D_GROUP a  ");	
	buf.append("  where a.N_CHECK_STATE >= 0 start with a.C_GROUP_CODE_P ='[root]' ");
	buf.append(" connect by prior a.C_GROUP_CODE = a.C_GROUP_CODE_P order by a.N_CHECK_STATE ASC  ");
	
	return buf.toString();
    }

    public String getRecycleTableName(DBNameResolver dbnameresolver) {
	return dbnameresolver.getTableName(ZdOrgTableName.recycle);
    }

    @Override
    public String getTableName(DBNameResolver dbnameresolver) {
	return dbnameresolver.getTableName(ZdOrgTableName.corporg);
    }

    public  String getTreeViewQuerySql(List<String> paraNameList) throws Exception{
    	StringBuffer buf = new StringBuffer();
    	// Besides all columns, exposes the group code and parent code as NODECODE and
    	// FPARAENTCODE, with a constant level of 1 on every row.
    	buf.append("SELECT A.*, A.C_GROUP_CODE AS NODECODE, A.C_GROUP_CODE_P AS FPARAENTCODE, 1 AS N_LEVEL ");
    	buf.append("   FROM T_V_D_GROUP A WHERE A.N_CHECK_STATE >= 0 START WITH A.C_GROUP_CODE_P = '[root]' ");
    	// NOCYCLE lets Oracle stop at a loop in parent links instead of raising an error.
    	buf.append(" CONNECT BY NOCYCLE PRIOR A.C_GROUP_CODE = A.C_GROUP_CODE_P ORDER BY A.N_CHECK_STATE ASC ");
    	return buf.toString();    	
    }
    
    public String getCheckHasRootNode(){
    	StringBuffer sqlBuff = new StringBuffer();
    	// A count of 0 means no root group exists yet.
    	sqlBuff.append(" SELECT COUNT(*) AS CNT ");
    	sqlBuff.append("     FROM ").append("T_V_D_GROUP").append("  ");
    	sqlBuff.append("  WHERE C_GROUP_CODE_P = '[root]'  ");
    	return sqlBuff.toString();
    }
}
