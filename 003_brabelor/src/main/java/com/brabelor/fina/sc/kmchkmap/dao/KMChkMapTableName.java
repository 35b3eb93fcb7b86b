/*
 * Each constant carries one table name, and toString returns that name instead of the constant
 * identifier.
 */
package com.brabelor.fina.sc.kmchkmap.dao;

/**
 * 决定查询的是哪张表
 * 
 */
public enum KMChkMapTableName {
	userInfo("T_F_SC_CHECK_MAP"), recycle("R_F_SC_CHECK_MAP_R");
	
	private String value;
	private KMChkMapTableName(String value){
		this.value =value;
	}
	public String toString(){
		return value.toString();
	}
}
