// Stand-in for the platform's screen query answer (com.brabelor.framework).
package com.brabelor.framework.api.servlet.pojo;

import com.brabelor.framework.api.common.co.BasePojo;
import com.brabelor.framework.api.common.co.PageInation;
import com.brabelor.mvc.pojo.sysinit.HeadKey;

import java.io.Serializable;
import java.util.List;

public class QueryRes implements Serializable {
	private static final long serialVersionUID = 1L;
	private List<BasePojo> dataList;
	private List<HeadKey> headKeyList;
	private String menuId;
	private String operRes;
	private PageInation page;

	public List<BasePojo> getDataList() { return dataList; }
	public void setDataList(List<BasePojo> dataList) { this.dataList = dataList; }
	public List<HeadKey> getHeadKeyList() { return headKeyList; }
	public void setHeadKeyList(List<HeadKey> headKeyList) { this.headKeyList = headKeyList; }
	public String getMenuId() { return menuId; }
	public void setMenuId(String menuId) { this.menuId = menuId; }
	public String getOperRes() { return operRes; }
	public void setOperRes(String operRes) { this.operRes = operRes; }
	public PageInation getPage() { return page; }
	public void setPage(PageInation page) { this.page = page; }
}
