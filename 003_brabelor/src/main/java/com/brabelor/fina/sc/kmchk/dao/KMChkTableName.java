/*
 * Maps the user-data and recycle roles for check plans to their table names, which toString
 * returns.
 */
package com.brabelor.fina.sc.kmchk.dao;

public enum KMChkTableName {
	userInfo("T_F_SC_CHECK_PLAN"),
	recycle("R_F_SC_CHECK_PLAN_R");
	
	private String value = "";
	KMChkTableName(String value){
		this.value = value;
	}
	
	@Override
	public String toString(){
		return value.toString();
	}
}
