package com.brabelor.periphral.dao;

import com.brabelor.framework.api.mvc.dao.sql.DBNameResolver;
import com.brabelor.framework.api.mvc.dao.sql.SqlUtil;
import com.brabelor.framework.api.util.StringUtil;

import java.util.List;

/**
 * SQL source of one parameter table named by its table and column enums: the table, its recycle
 * table (the recycle constant, else the resolver's log twin of the table), its log sequence and
 * the column of each property. The condition query lists the table's rows, one placeholder per
 * condition name in list order.
 */
public abstract class TableSqlBuilder<C extends Enum<C>> extends BaseSqlBuilder {
	protected final Enum<?> table;
	private final Enum<?> recycle;
	private final Class<C> columns;
	private final String orderBy;

	protected TableSqlBuilder(Enum<?> table, Enum<?> recycle, Class<C> columns, String orderBy) {
		this.table = table;
		this.recycle = recycle;
		this.columns = columns;
		this.orderBy = orderBy;
	}

	public String getColumnNameByProperty(DBNameResolver dbNameResolver, String propertyName) {
		return dbNameResolver.getColumnName(Enum.valueOf(columns, propertyName));
	}

	public String getLogSequenceName(DBNameResolver dbNameResolver) {
		return dbNameResolver.getLogSequenceName(table);
	}

	public String getRecycleTableName(DBNameResolver dbNameResolver) {
		return recycle != null ? dbNameResolver.getTableName(recycle) : dbNameResolver.getLogTableName(table);
	}

	public String getTableName(DBNameResolver dbNameResolver) {
		return dbNameResolver.getTableName(table);
	}

	/** "a.NAME = ?" for each condition name (the check state as its literal clause), then orderBy. */
	public String getQueryConditionSql(List<String> paraNameList) throws Exception {
		StringBuffer buf = new StringBuffer();
		StringBuffer whereBuf = new StringBuffer();
		whereBuf.append(SqlUtil.getCheckStateClause(paraNameList, "a"));
		for (String name : paraNameList) {
			if (!"N_CHECK_STATE".equals(name) && !SqlUtil.SEARCH_TYPE.equals(name)) {
				whereBuf.append(" a.").append(name).append(" = ? AND ");
			}
		}
		buf.append(" select a.* from ").append(table).append(" a ");
		if (whereBuf.length() > 0) {
			StringUtil.delLastSplitMark(whereBuf, " AND ");
			buf.append(" where ").append(whereBuf);
		}
		buf.append(" order by ").append(orderBy).append(" ");
		return buf.toString();
	}
}
