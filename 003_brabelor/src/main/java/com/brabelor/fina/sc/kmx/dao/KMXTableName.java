/*
 * Maps each enum constant to a table name, and toString returns that table name instead of the
 * constant name.
 */
package com.brabelor.fina.sc.kmx.dao;

public enum KMXTableName {

	userInfo("T_F_SC_KM_EX")
	
	, recycle("R_F_SC_KM_EX_R")

	;

	private String value;
	
	KMXTableName(String value)
	{
		this.value = value;
	}
	
    public String toString()
    {
        return this.value.toString(); 
    } 
	
}
