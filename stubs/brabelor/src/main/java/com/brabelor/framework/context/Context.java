// Stand-in for the platform's per-request user context (com.brabelor.framework).
package com.brabelor.framework.context;

public class Context {
	private String userCode;

	public Context(String userCode) {
		this.userCode = userCode;
	}

	public String getUserCode() {
		return userCode;
	}

	public void setUserCode(String userCode) {
		this.userCode = userCode;
	}
}
