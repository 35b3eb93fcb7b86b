// Stand-in for the platform's name resolver (com.brabelor.framework): the enum constants of the
// table/column enums carry the database names in their toString.
package com.brabelor.framework.api.mvc.dao.sql;

public class DBNameResolver {
	public String getColumnName(Enum<?> column) {
		return column.toString();
	}

	public String getTableName(Enum<?> table) {
		return table.toString();
	}

	/** Recycle (log) twin of a parameter table: T_X → R_T_X_R. */
	public String getLogTableName(Enum<?> table) {
		return "R_" + table.toString() + "_R";
	}

	public String getLogSequenceName(Enum<?> table) {
		return "SEQ_" + table.toString();
	}
}
