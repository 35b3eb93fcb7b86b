/*
 * Names the check-result table and its recycle table, and toString yields the table name rather
 * than the constant name.
 */
package com.brabelor.fina.sc.kmchkres.dao;

public enum KmChkResTableName {
	userInfo("T_F_SC_CHECK_RESULT"),//核对结果表
	recycle("R_F_SC_CHECK_RESULTL_R");//回收表
	
	private String value;
	
	@Override
	public String toString() {
		return this.value.toString();
	}
	
	KmChkResTableName(String value) {
		this.value = value;
	}
}
