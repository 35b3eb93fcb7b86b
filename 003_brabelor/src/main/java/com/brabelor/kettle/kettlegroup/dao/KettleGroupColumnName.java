/*
 * Maps each task group property to its column text, which toString returns; the five audit
 * constants map to columns unlike their names, such as modifyDate to C_UPDATE_TIME.
 */
package com.brabelor.kettle.kettlegroup.dao;

/**
 * Columns of T_V_K_GROUP by KettleGroup property name.
 */
public enum KettleGroupColumnName {
	id("C_IDEN"),
	c_GROUP_CODE("C_GROUP_CODE"),//任务组编码
	c_GROUP_NAME("C_GROUP_NAME"),//任务组名称
	c_GROUP_CODE_P("C_GROUP_CODE_P"),//上级任务组编码
	operator("C_CHECK_BY"),
	auditDate("C_CHECK_TIME"),
	modifier("C_UPDATE_BY"),
	modifyDate("C_UPDATE_TIME"),
	auditState("N_CHECK_STATE");

	public String value;

	KettleGroupColumnName(String value) {
		this.value = value;
	}

	public String toString() {
		return value;
	}
}
