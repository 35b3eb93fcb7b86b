/*
 * Enum of two table-name constants whose toString returns the string passed to the constructor.
 */
package com.brabelor.elecreco.zwhd.zfdz.dao;

public enum ZfdzTableName{
	userInfo(""),
	recycle("");
	
	private String value = "";
	ZfdzTableName(String value){
		this.value = value;
	}
	
	@Override
	public String toString(){
		return value.toString();
	}
	
}
