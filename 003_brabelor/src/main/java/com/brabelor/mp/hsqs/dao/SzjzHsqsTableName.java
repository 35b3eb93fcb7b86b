/*
 * Maps two constants to table names, which toString returns in place of the constant name.
 */
package com.brabelor.mp.hsqs.dao;

public enum SzjzHsqsTableName {
	userInfo("T_D_MP_HSQS"),
	recycle("R_D_MP_HSQS_R"),
	;
	
	private String value;

	private SzjzHsqsTableName(String value) {
		this.value = value;
	}

	public String toString() {
		return value.toString();
	}
}
