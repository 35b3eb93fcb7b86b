// Stand-in for the platform's generic DAO (com.brabelor.framework): connections from the pool,
// JDBC helpers, and insert/update/delete/audit/query of one table built from the SQL builder's
// table name and its property -> column mapping (row id = C_IDEN).
package com.brabelor.framework.api.mvc.dao;

import com.brabelor.framework.api.common.co.AuditableParamPojo;
import com.brabelor.framework.api.common.co.BaseBean;
import com.brabelor.framework.api.common.co.BasePojo;
import com.brabelor.framework.api.common.co.PageInation;
import com.brabelor.framework.api.database.DbFun;
import com.brabelor.framework.api.database.DbPool;
import com.brabelor.framework.api.database.ResultSetTools;
import com.brabelor.framework.api.exception.DataAccessException;
import com.brabelor.framework.api.logger.LogManager;
import com.brabelor.framework.api.logger.Logger;
import com.brabelor.framework.api.mvc.dao.sql.DBNameResolver;
import com.brabelor.framework.api.mvc.dao.sql.SQLBuilder;
import com.brabelor.framework.api.mvc.dao.sql.SqlUtil;
import com.brabelor.framework.context.ContextFactory;
import com.brabelor.framework.util.DateUtil;
import com.brabelor.framework.util.PojoUtils;

import java.beans.PropertyDescriptor;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GeneralDao {
	protected Logger logger = LogManager.getLogger(getClass());
	protected SQLBuilder sqlbuilder;
	protected DBNameResolver dbNameResolver = new DBNameResolver();
	private final DbPool pool;

	public GeneralDao(DbPool pool, SQLBuilder sqlBuilder) {
		this.pool = pool;
		this.sqlbuilder = sqlBuilder;
	}

	// ---- connections and JDBC helpers
	public Connection loadNewConnection() {
		return pool.getConnection();
	}

	public void releaseConnection(Connection conn) {
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				logger.log(e.getMessage());
			}
		}
	}

	protected void closeResultSetFinal(ResultSet... rss) {
		DbFun.closeResultSetFinal(rss);
	}

	protected void closeStatementFinal(Statement... sts) {
		DbFun.closeStatementFinal(sts);
	}

	/** Rolls back a transaction left open by a failure and restores auto-commit. */
	protected void endTransFinal(Connection conn, boolean rollbackIfTrue) {
		if (conn == null) {
			return;
		}
		try {
			if (rollbackIfTrue) {
				conn.rollback();
				conn.setAutoCommit(true);
			}
		} catch (SQLException e) {
			logger.log(e.getMessage());
		}
	}

	protected String getSequenceNextNumber(Connection conn, String sequence) throws SQLException {
		try (Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery("select " + sequence + ".nextval from dual")) {
			rs.next();
			return rs.getString(1);
		}
	}

	protected PreparedStatement openPreparedStatement(String sql, Connection conn) throws SQLException {
		logger.debug(sql);
		return conn.prepareStatement(sql);
	}

	/** Condition names of a query map, in the map's order, without the pojo-class entry. */
	protected List<String> getParaName(HashMap<String, Object> paraMap) {
		List<String> names = new ArrayList<String>();
		if (paraMap != null) {
			for (String key : paraMap.keySet()) {
				if (!"dataClass".equals(key) && !SqlUtil.SEARCH_TYPE.equals(key)) {
					names.add(key);
				}
			}
			if (paraMap.containsKey(SqlUtil.SEARCH_TYPE)) {
				names.add(SqlUtil.SEARCH_TYPE);
			}
		}
		return names;
	}

	protected String buildPagingSql(String sql, PageInation page) {
		if (page == null || page.getPageSize() <= 0) {
			return sql;
		}
		int first = Math.max(page.getCurrPage() - 1, 0) * page.getPageSize();
		return "select * from (" + sql + ") PAGE_T offset " + first + " rows fetch next " + page.getPageSize() + " rows only";
	}

	/** A comma-separated list as an SQL array of strings (for "= ANY(?)" conditions). */
	protected Array sqlOverLongCondition(String csv) {
		List<String> items = new ArrayList<String>();
		if (csv != null) {
			for (String s : csv.split(",")) {
				items.add(s.trim());
			}
		}
		return new StringArray(items.toArray(new String[0]));
	}

	protected BasePojo setResultSet(ResultSetTools rsTools, ResultSet rs, Class<?> clazz) throws Exception {
		return rsTools.ResultToBean(rs, clazz);
	}

	// ---- property -> column mapping
	private Map<String, PropertyDescriptor> columns(Object pojo) {
		Map<String, PropertyDescriptor> map = new LinkedHashMap<String, PropertyDescriptor>();
		for (PropertyDescriptor prop : PojoUtils.getPropertyDescriptors(pojo)) {
			if (!DaoAssistance.isSetValue(prop)) {
				continue;
			}
			String column = columnOf(prop.getName());
			if (column != null && !column.isEmpty() && !map.containsKey(column)) {
				map.put(column, prop);
			}
		}
		return map;
	}

	private String columnOf(String property) {
		try {
			return sqlbuilder.getColumnNameByProperty(dbNameResolver, property);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static Object read(PropertyDescriptor prop, Object pojo) {
		try {
			Object v = prop.getReadMethod().invoke(pojo);
			return v instanceof Date && !(v instanceof java.sql.Date || v instanceof java.sql.Timestamp)
					? new java.sql.Timestamp(((Date) v).getTime()) : v;
		} catch (Exception e) {
			throw new DataAccessException("读取属性失败: " + prop.getName(), e);
		}
	}

	/** Saved rows carry who changed them and when. */
	private static void stampModified(BasePojo pojo) {
		if (pojo instanceof AuditableParamPojo) {
			((AuditableParamPojo) pojo).setModifier(ContextFactory.getContext().getUserCode());
			((AuditableParamPojo) pojo).setModifyDate(DateUtil.getNow("yyyyMMdd HH:mm:ss"));
		}
	}

	private String table() {
		return sqlbuilder.getTableName(dbNameResolver);
	}

	// ---- generic writes
	public <T extends BaseBean> List<String> insert(List<T> list) {
		Connection conn = null;
		boolean open = false;
		try {
			conn = loadNewConnection();
			conn.setAutoCommit(false);
			open = true;
			List<BasePojo> pojos = new ArrayList<BasePojo>();
			for (T t : list) {
				pojos.add((BasePojo) t);
			}
			List<String> ids = insert(pojos, conn);
			conn.commit();
			conn.setAutoCommit(true);
			open = false;
			return ids;
		} catch (Exception e) {
			throw new DataAccessException("保存失败：" + e.getMessage(), e);
		} finally {
			endTransFinal(conn, open);
			releaseConnection(conn);
		}
	}

	public List<String> insert(BasePojo pojo) {
		List<BasePojo> list = new ArrayList<BasePojo>();
		list.add(pojo);
		return insert(list);
	}

	public List<String> insert(List<BasePojo> list, Connection conn) throws SQLException {
		List<String> ids = new ArrayList<String>();
		for (BasePojo pojo : list) {
			if (pojo.getId() == null || pojo.getId().isEmpty()) {
				pojo.setId(UUID.randomUUID().toString().replace("-", ""));
			}
			stampModified(pojo);
			Map<String, PropertyDescriptor> cols = columns(pojo);
			StringBuilder names = new StringBuilder();
			StringBuilder marks = new StringBuilder();
			for (String c : cols.keySet()) {
				names.append(names.length() > 0 ? "," : "").append(c);
				marks.append(marks.length() > 0 ? "," : "").append("?");
			}
			String sql = "insert into " + table() + " (" + names + ") values (" + marks + ")";
			try (PreparedStatement ps = openPreparedStatement(sql, conn)) {
				int i = 1;
				for (PropertyDescriptor p : cols.values()) {
					ps.setObject(i++, read(p, pojo));
				}
				ps.executeUpdate();
			}
			ids.add(pojo.getId());
		}
		return ids;
	}

	public <T extends BasePojo> void updateById(List<T> pojoList) {
		inTransaction(pojoList, new RowWork() {
			public void run(BasePojo pojo, Connection conn) throws SQLException {
				stampModified(pojo);
				Map<String, PropertyDescriptor> cols = columns(pojo);
				String idCol = columnOf("id");
				StringBuilder set = new StringBuilder();
				List<Object> values = new ArrayList<Object>();
				for (Map.Entry<String, PropertyDescriptor> e : cols.entrySet()) {
					if (!e.getKey().equalsIgnoreCase(idCol)) {
						set.append(set.length() > 0 ? "," : "").append(e.getKey()).append("=?");
						values.add(read(e.getValue(), pojo));
					}
				}
				values.add(pojo.getId());
				execute(conn, "update " + table() + " set " + set + " where " + idCol + "=?", values);
			}
		}, "更新失败");
	}

	public <T extends BasePojo> void deleteById(List<T> pojoList) {
		inTransaction(pojoList, new RowWork() {
			public void run(BasePojo pojo, Connection conn) throws SQLException {
				deleteById(pojo, conn);
			}
		}, "删除失败");
	}

	public void deleteById(BasePojo pojo, Connection conn) throws SQLException {
		List<Object> values = new ArrayList<Object>();
		values.add(pojo.getId());
		execute(conn, "delete from " + table() + " where " + columnOf("id") + "=?", values);
	}

	/** Sets (audit) or clears (unaudit) the check state, checker and check time of each row. */
	public <T extends BasePojo> void auditById(List<T> pojoList, final boolean audit) {
		inTransaction(pojoList, new RowWork() {
			public void run(BasePojo pojo, Connection conn) throws SQLException {
				List<Object> values = new ArrayList<Object>();
				StringBuilder set = new StringBuilder(columnOf("auditState") + "=?");
				values.add(audit ? 1 : 0);
				String by = columnOf("operator");
				String time = columnOf("auditDate");
				if (by != null && !by.isEmpty()) {
					set.append(",").append(by).append("=?");
					values.add(audit ? ContextFactory.getContext().getUserCode() : null);
				}
				if (time != null && !time.isEmpty()) {
					set.append(",").append(time).append("=?");
					values.add(audit ? DateUtil.getNow("yyyyMMdd HH:mm:ss") : null);
				}
				values.add(pojo.getId());
				execute(conn, "update " + table() + " set " + set + " where " + columnOf("id") + "=?", values);
			}
		}, "审核失败");
	}

	private interface RowWork {
		void run(BasePojo pojo, Connection conn) throws SQLException;
	}

	private void inTransaction(List<? extends BasePojo> pojoList, RowWork work, String failText) {
		Connection conn = null;
		boolean open = false;
		try {
			conn = loadNewConnection();
			conn.setAutoCommit(false);
			open = true;
			for (BasePojo pojo : pojoList) {
				work.run(pojo, conn);
			}
			conn.commit();
			conn.setAutoCommit(true);
			open = false;
		} catch (SQLException e) {
			throw new DataAccessException(failText + "：" + e.getMessage(), e);
		} finally {
			endTransFinal(conn, open);
			releaseConnection(conn);
		}
	}

	private void execute(Connection conn, String sql, List<Object> values) throws SQLException {
		try (PreparedStatement ps = openPreparedStatement(sql, conn)) {
			for (int i = 0; i < values.size(); i++) {
				ps.setObject(i + 1, values.get(i));
			}
			ps.executeUpdate();
		}
	}

	// ---- generic queries over the builder's condition SQL
	public List<BasePojo> queryByCondition(HashMap<String, Object> paraMap, PageInation page, Class<?> clazz) {
		List<BasePojo> list = new ArrayList<BasePojo>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			List<String> names = getParaName(paraMap);
			String sql = buildPagingSql(sqlbuilder.getQueryConditionSql(names), page);
			conn = loadNewConnection();
			ps = openPreparedStatement(sql, conn);
			bind(ps, sql, names, paraMap);
			rs = ps.executeQuery();
			ResultSetTools tools = new ResultSetTools(dbNameResolver, sqlbuilder);
			while (rs.next()) {
				list.add(setResultSet(tools, rs, clazz));
			}
			return list;
		} catch (Exception e) {
			throw new DataAccessException("查询失败：" + e.getMessage(), e);
		} finally {
			closeResultSetFinal(rs);
			closeStatementFinal(ps);
			releaseConnection(conn);
		}
	}

	/** Rows of the condition query; a builder without count SQL is counted over its condition SQL. */
	public int queryCount(HashMap<String, Object> paraMap) {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			List<String> names = getParaName(paraMap);
			String sql = sqlbuilder.getQueryConditionCountSql(names);
			if (sql == null) {
				sql = "select count(*) from (" + sqlbuilder.getQueryConditionSql(names) + ") COUNT_T";
			}
			conn = loadNewConnection();
			ps = openPreparedStatement(sql, conn);
			bind(ps, sql, names, paraMap);
			rs = ps.executeQuery();
			return rs.next() ? rs.getInt(1) : 0;
		} catch (Exception e) {
			throw new DataAccessException("查询失败：" + e.getMessage(), e);
		} finally {
			closeResultSetFinal(rs);
			closeStatementFinal(ps);
			releaseConnection(conn);
		}
	}

	/** Binds the condition values in name order: N_CHECK_STATE and SEARCH_TYPE take no place. */
	private void bind(PreparedStatement ps, String sql, List<String> names, HashMap<String, Object> paraMap)
			throws SQLException {
		if (sql.indexOf('?') < 0) {
			return;
		}
		int index = 1;
		for (String name : names) {
			if ("N_CHECK_STATE".equals(name) || SqlUtil.SEARCH_TYPE.equals(name)) {
				continue;
			}
			Object value = paraMap.get(name);
			if (name.startsWith("ARRAY_")) {
				ps.setArray(index++, sqlOverLongCondition(String.valueOf(value)));
			} else if (value instanceof Date) {
				ps.setDate(index++, new java.sql.Date(((Date) value).getTime()));
			} else {
				ps.setObject(index++, value);
			}
		}
	}

	/** Minimal java.sql.Array over strings. */
	private static final class StringArray implements Array {
		private final String[] items;

		StringArray(String[] items) {
			this.items = items;
		}

		public String getBaseTypeName() { return "VARCHAR"; }
		public int getBaseType() { return java.sql.Types.VARCHAR; }
		public Object getArray() { return items.clone(); }
		public Object getArray(Map<String, Class<?>> map) { return getArray(); }
		public Object getArray(long index, int count) {
			return java.util.Arrays.copyOfRange(items, (int) index - 1, (int) index - 1 + count);
		}
		public Object getArray(long index, int count, Map<String, Class<?>> map) { return getArray(index, count); }
		public ResultSet getResultSet() { throw new UnsupportedOperationException(); }
		public ResultSet getResultSet(Map<String, Class<?>> map) { throw new UnsupportedOperationException(); }
		public ResultSet getResultSet(long index, int count) { throw new UnsupportedOperationException(); }
		public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) {
			throw new UnsupportedOperationException();
		}
		public void free() { }
	}
}
