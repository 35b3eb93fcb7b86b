// Stand-in for the platform's paging request/answer (com.brabelor.framework).
package com.brabelor.framework.api.common.co;

import java.io.Serializable;

public class PageInation implements Serializable {
	private static final long serialVersionUID = 1L;
	private int currPage = 1;
	private int pageSize = 20;
	private int pageCount;
	private int recordCount;

	public PageInation() {
	}

	public PageInation(int currPage, int pageSize) {
		this.currPage = currPage;
		this.pageSize = pageSize;
	}

	public int getCurrPage() { return currPage; }
	public void setCurrPage(int currPage) { this.currPage = currPage; }
	public int getPageSize() { return pageSize; }
	public void setPageSize(int pageSize) { this.pageSize = pageSize; }
	public int getPageCount() { return pageCount; }
	public void setPageCount(int pageCount) { this.pageCount = pageCount; }
	public int getRecordCount() { return recordCount; }
	public void setRecordCount(int recordCount) { this.recordCount = recordCount; }
}
