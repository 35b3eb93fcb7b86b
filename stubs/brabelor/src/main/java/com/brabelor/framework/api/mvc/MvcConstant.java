// Stand-in for the platform's screen message codes (com.brabelor.framework).
package com.brabelor.framework.api.mvc;

public class MvcConstant {
	public static final String _CodeSaveOK = "INF-000001";
	public static final String _CodeDelOK = "INF-000002";
	public static final String _CodeCheckOK = "INF-000003";
	public static final String _CodeUnCheckOK = "INF-000004";
	public static final String _CodeUpdateOK = "INF-000006";
	public static final String _CodeSaveErr = "ERR-000001";
	public static final String _CodeDelErr = "ERR-000002";
	public static final String _CodeUniqueErr = "ERR-000003";
	public static final String _CodeDateErr = "ERR-000004";
	public static final String _OPER_AUDIT = "audit";
	public static final String _OPER_UNAUDIT = "unaudit";
}
