// Stand-in for the platform's screen answer texts (com.brabelor.mvc): "CODE|menuId|detail".
package com.brabelor.mvc.returninfo;

import com.brabelor.framework.api.common.co.BasePojo;
import com.brabelor.framework.api.mvc.MvcConstant;
import com.brabelor.framework.api.mvc.dao.GeneralDao;

import java.util.List;

public class ReturnInfoGenerator {
	private static String text(String code, String menuId, String detail) {
		return code + "|" + menuId + "|" + (detail == null ? "" : detail);
	}

	public static String getSaveOKStr(String menuId, List<String> ids) {
		return text(MvcConstant._CodeSaveOK, menuId, ids == null ? "" : String.join(",", ids));
	}

	public static String getUpdateOKStr(String menuId) {
		return text(MvcConstant._CodeUpdateOK, menuId, "");
	}

	public static String getDeleteOKStr(String menuId) {
		return text(MvcConstant._CodeDelOK, menuId, "");
	}

	public static String getOperOKStr(String code, String oper, String menuId) {
		return text(code, menuId, oper);
	}

	public static String getOperErrMsg(String code, String menuId) {
		return text(code, menuId, "");
	}

	/** Names the row that broke a unique key: its id and the database message. */
	public static String getChkUniqueErrStrs(String message, GeneralDao dao, BasePojo pojo) {
		return text(MvcConstant._CodeUniqueErr, "", (pojo == null ? "" : pojo.getId()) + ": " + message);
	}

	public static String getDateErrStr() {
		return text(MvcConstant._CodeDateErr, "", "");
	}
}
