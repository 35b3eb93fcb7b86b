/*
 * Builds the Oracle SQL for the T_V_BI_PORT_REAL listing: a filtered select and a matching count.
 * Each joins port names and a hierarchical item subquery. Both builders walk the parameter names
 * once, putting item-code names into the subquery's START WITH and the port code into the outer
 * WHERE, and the DAO's binding order depends on that layout. Table and column names come from the
 * DBNameResolver, while the insert, update, delete, select and sequence builders return null.
 */
package com.brabelor.elecreco.oraclezz.zzywgl.dao;

import com.brabelor.framework.api.mvc.dao.sql.DBNameResolver;
import com.brabelor.framework.api.mvc.dao.sql.SQLBuilder;
import com.brabelor.framework.api.mvc.dao.sql.SqlUtil;
import com.brabelor.framework.api.util.StringUtil;

import java.util.List;

public class ZzywglSqlBuilder implements SQLBuilder {
	/**
     * 得到sequence的名字
     * 
     * @param dbNameResolver 数据库名称解析器
     * @return String
     */
    public String getLogSequenceName(final DBNameResolver dbNameResolver) {
        return null;
    }

    /**
     * 生成insert SQL文
     * 
     * @param dbNameResolver 数据库名称解析器
     * @return String
     */
    public String buildInsertSql(final DBNameResolver dbNameResolver) {
        return null;
    }

    /**
     * 生成update SQL文
     * 
     * @param dbnameresolver 数据库名称解析器
     * @return String
     */
    public String buildUpdateSql(final DBNameResolver dbnameresolver) {
        return null;
    }

    /**
     * 生成delete SQL文
     * 
     * @param dbnameresolver 数据库名称解析器
     * @return String
     */
    public String buildDeleteSql(final DBNameResolver dbnameresolver) {
        return null;
    }

    /**
     * 生成select SQL文
     * 
     * @param dbnameresolver 数据库名称解析器
     * @return String
     */
    public String buildSelectSql(final DBNameResolver dbnameresolver) {
        return null;
    }

    @Override
    public String getColumnNameByProperty(final DBNameResolver dbnameresolver, String property) {
        // The property name is passed to ZzywglColumnName.valueOf, and the resulting constant is
        // handed to the resolver for the physical column name.
        return dbnameresolver.getColumnName(ZzywglColumnName.valueOf(property));
    }

    @Override
    public String getTableName(final DBNameResolver dbnameresolver) {
        // The main table resolves through the corporg constant, which maps to T_V_BI_PORT_REAL.
        return dbnameresolver.getTableName(ZzywglTableName.corporg);
    }
    
    public String getRecycleTableName(final DBNameResolver dbnameresolver) {
        // The recycle constant maps to R_V_BI_PORT_REAL_R.
        return dbnameresolver.getTableName(ZzywglTableName.recycle);
    }

    /* 
     * 查询条件sql生成
     */
    @Override
    public String getQueryConditionSql(List<String> paraNameList) throws Exception {
        String retSql = "";
        StringBuffer buf = new StringBuffer();
        StringBuffer valueFieldbuf = new StringBuffer();
        StringBuffer whereStringbuf = new StringBuffer();
        

        try {
            // Example: for [C_DVA_ITEM_CODE, C_PORT_CODE], valueFieldbuf gets " A.C_DVA_ITEM_CODE
            // = ? AND " and whereStringbuf gets " B.C_PORT_CODE = ? AND ". Names not listed here
            // add no SQL.
            for (String fieldName : paraNameList) {
                if ("C_DVA_ITEM_CODE_P".equals(fieldName)) {
                	valueFieldbuf.append(" A.C_DVA_ITEM_CODE_P = ? AND ");
                }else if ("C_DVA_ITEM_CODE".equals(fieldName)) {
                	valueFieldbuf.append(" A.C_DVA_ITEM_CODE = ? AND ");
                } else if ("C_PORT_CODE".equals(fieldName)) {
                	whereStringbuf.append(" B.C_PORT_CODE = ? AND ");
                }
            }            
            // Alias "B" is the port-real table in this query. The count query passes "A" because
            // its aliases differ.
            whereStringbuf.append(SqlUtil.getCheckStateClause(paraNameList, "B"));             

            if (valueFieldbuf.length() > 0) {
                // The loop leaves each fragment with a trailing " AND ", so it goes through
                // delLastSplitMark before being joined into the statement.
                StringUtil.delLastSplitMark(valueFieldbuf, " AND ");
            }
            if (whereStringbuf.length() > 0) {
                StringUtil.delLastSplitMark(whereStringbuf, " AND ");
            }

            // Aliases: B is T_V_BI_PORT_REAL, PD is the port table, A is the item table inside
            // subquery C. The LEFT JOIN keeps rows whose port has no name.
            buf.append("  SELECT B.* ,PD.C_PORT_NAME,C.C_DVA_ITEM_NAME  FROM T_V_BI_PORT_REAL B  ");
            buf.append("LEFT JOIN T_P_AB_PORT PD ON B.C_PORT_CODE = PD.C_PORT_CODE ");
            buf.append("JOIN (SELECT C_DVA_ITEM_CODE_P , C_DVA_ITEM_CODE ,C_DVA_ITEM_NAME FROM t_s_dva_item A  ");
            // 按条件从起始项目向下展开项目树
            if (valueFieldbuf.length() > 0) {
                buf.append(" START WITH ").append(valueFieldbuf);
                buf.append(" connect by prior a.C_DVA_ITEM_CODE = a.C_DVA_ITEM_CODE_P ");
            }
            buf.append(" ) C ON B.C_DVA_ITEM_CODE = C.C_DVA_ITEM_CODE  ");
            
            // WHERE is emitted only when the port code or the check-state clause produced text.
            if (whereStringbuf.length() > 0) {
                buf.append(" where ").append(whereStringbuf);
            }
            
            // Only the list query orders its rows. The count query needs no ORDER BY.
            buf.append("    ORDER BY B.N_CHECK_STATE, B.C_DVA_ITEM_CODE  ");

            retSql = buf.toString();

            return retSql;

        } catch (Exception ex) {
            throw ex;
        } finally {
            // retSql was copied out by toString before this runs, so clearing buf does not change
            // the returned string.
            StringUtil.clearStringBuffer(buf);
        }
    }

    /**
     * Counts the rows of the condition query: T_V_BI_PORT_REAL joined to the item subquery, with
     * the same tree expansion, item filters and port code filter.
     */
    @Override
    public String getQueryConditionCountSql(List<String> paraNameList) throws Exception {
        String retSql = "";
        StringBuffer buf = new StringBuffer();
        StringBuffer valueFieldbuf = new StringBuffer();
        StringBuffer whereStringbuf = new StringBuffer();

        try {
            for (String fieldName : paraNameList) {
                if ("C_DVA_ITEM_CODE_P".equals(fieldName)) {
                    valueFieldbuf.append(" I.C_DVA_ITEM_CODE_P = ? AND ");
                } else if ("C_DVA_ITEM_CODE".equals(fieldName)) {
                    valueFieldbuf.append(" I.C_DVA_ITEM_CODE = ? AND ");
                } else if ("C_PORT_CODE".equals(fieldName)) {
                	whereStringbuf.append(" A.C_PORT_CODE = ? AND ");
                }
            }
            
            whereStringbuf.append(SqlUtil.getCheckStateClause(paraNameList, "A"));

            if (valueFieldbuf.length() > 0) {
                StringUtil.delLastSplitMark(valueFieldbuf, " AND ");
            }
            if (whereStringbuf.length() > 0) {
                StringUtil.delLastSplitMark(whereStringbuf, " AND ");
            }

            buf.append("  select count(*) AS CNT  from T_V_BI_PORT_REAL A  ");
            buf.append("LEFT JOIN T_P_AB_PORT PD ON A.C_PORT_CODE = PD.C_PORT_CODE ");
            // The subquery selects only the item code, because the count needs no item name.
            buf.append("JOIN (SELECT C_DVA_ITEM_CODE FROM t_s_dva_item I  ");
            if (valueFieldbuf.length() > 0) {
                buf.append(" START WITH ").append(valueFieldbuf);
                buf.append(" connect by prior I.C_DVA_ITEM_CODE = I.C_DVA_ITEM_CODE_P ");
            }
            buf.append(" ) C ON A.C_DVA_ITEM_CODE = C.C_DVA_ITEM_CODE  ");

            if (whereStringbuf.length() > 0) {
                buf.append(" WHERE ").append(whereStringbuf);
            }

            retSql = buf.toString();

            return retSql;

        } catch (Exception ex) {
            throw ex;
        } finally {
            StringUtil.clearStringBuffer(buf);
        }
    }

}
