/*
 * Maps each enum constant to a plan table name, and toString returns that table name, not the
 * constant.
 */
package com.brabelor.fina.sc.kmxplan.dao;

public enum KmxPlanTableName {

	userInfo("T_F_SC_KM_EX_PLAN")
	
	, recycle("R_F_SC_KM_EX_PLAN_R")

	;

	private String value;
	
	KmxPlanTableName(String value)
	{
		this.value = value;
	}
	
    public String toString()
    {
        return this.value.toString(); 
    } 
	
}
