/*
 * Maps logical keys to the group table and its recycle table; toString yields the physical name.
 */
package com.brabelor.elecreco.oraclezz.zdorg.dao;

public enum ZdOrgTableName {
    corporg	("T_V_D_GROUP"),
    recycle ("R_V_D_GROUP_R");

    private String value;

    private ZdOrgTableName(String value){
	this.value = value;
    }
    
    public String toString(){
	return value.toString();
    }
}
