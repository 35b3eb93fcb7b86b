// Stand-in for the platform's condition helpers (com.brabelor.framework). Query maps may carry
// N_CHECK_STATE (audit filter, written as a literal clause, never bound) and a trailing
// SEARCH_TYPE entry (how the screen searches; it gets no placeholder).
package com.brabelor.framework.api.mvc.dao.sql;

import java.util.List;

public class SqlUtil {
	public static final String SEARCH_TYPE = "SEARCH_TYPE";

	/** " alias.N_CHECK_STATE = 1 AND " when the audit filter is asked for, else "". */
	public static String getCheckStateClause(List<String> paraNameList, String alias) {
		if (paraNameList != null && paraNameList.contains("N_CHECK_STATE")) {
			return " " + alias + ".N_CHECK_STATE = 1 AND ";
		}
		return "";
	}

	public static boolean isSearchTypeValueExists(List<String> paraNameList) {
		return paraNameList != null && !paraNameList.isEmpty()
				&& SEARCH_TYPE.equals(paraNameList.get(paraNameList.size() - 1));
	}
}
