/*
 * Holds the group table name; toString returns the raw name for SQL building.
 */
package com.brabelor.kettle.kettlegroup.dao;

public enum KettleGroupTableName {
	userInfo("T_V_K_GROUP");//分组

	public String value;

	private KettleGroupTableName(String value) {
		this.value = value;
	}

	public String toString() {
		return value;
	}
}
