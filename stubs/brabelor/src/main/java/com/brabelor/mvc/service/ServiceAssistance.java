// Stand-in for the platform's screen helper (com.brabelor.mvc): the list head of a menu.
package com.brabelor.mvc.service;

import com.brabelor.framework.api.context.AppContext;
import com.brabelor.mvc.pojo.sysinit.HeadKey;
import com.brabelor.mvc.pojo.sysinit.ListHeadDtl;

import java.util.ArrayList;
import java.util.List;

public class ServiceAssistance {
	public static List<HeadKey> getListHead(String menuId) {
		ListHeadDtl dtl = AppContext.getInstance().getListHeadMap(menuId);
		return dtl == null ? new ArrayList<HeadKey>() : dtl.getHeadKeyList();
	}
}
