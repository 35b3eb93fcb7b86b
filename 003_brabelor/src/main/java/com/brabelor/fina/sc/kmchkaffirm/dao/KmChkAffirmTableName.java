/*
 * Single-constant enum whose toString gives the user-data table name for check confirmation
 * records.
 */
package com.brabelor.fina.sc.kmchkaffirm.dao;

public enum KmChkAffirmTableName {
	userInfo("T_F_SC_CHECK_AFFIRM");
	private String value = "";
	KmChkAffirmTableName(String value){
		this.value = value;
	}
	
	@Override
	public String toString(){
		return value.toString();
	}
}
