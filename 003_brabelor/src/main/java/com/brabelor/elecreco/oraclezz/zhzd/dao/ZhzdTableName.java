/*
 * Maps logical keys to the group detail table and its recycle table; toString yields the physical
 * name.
 */
package com.brabelor.elecreco.oraclezz.zhzd.dao;

public enum ZhzdTableName {
    corporg	("T_V_D_GROUP_DETAIL"),
    recycle ("R_V_D_GROUP_DETAIL_R");

    private String value;

    private ZhzdTableName(String value){
	this.value = value;
    }
    
    public String toString(){
	return value.toString();
    }
}
