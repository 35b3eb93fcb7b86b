// Stand-in for the platform's list-head definition of one menu (com.brabelor.mvc).
package com.brabelor.mvc.pojo.sysinit;

import java.util.ArrayList;
import java.util.List;

public class ListHeadDtl {
	private final String menuId;
	private final List<HeadKey> headKeyList = new ArrayList<HeadKey>();

	public ListHeadDtl(String menuId) {
		this.menuId = menuId;
	}

	public String getMenuId() {
		return menuId;
	}

	public List<HeadKey> getHeadKeyList() {
		return headKeyList;
	}
}
