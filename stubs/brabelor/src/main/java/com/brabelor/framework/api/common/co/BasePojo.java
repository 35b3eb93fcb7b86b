// Stand-in for the platform's base pojo (com.brabelor.framework): a row with an id (column C_IDEN).
package com.brabelor.framework.api.common.co;

public class BasePojo extends BaseBean {
	private static final long serialVersionUID = 1L;
	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
