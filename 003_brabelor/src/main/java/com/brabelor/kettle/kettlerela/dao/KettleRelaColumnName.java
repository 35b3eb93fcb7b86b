/*
 * Lists the columns of the group/task relation table, each carrying its upper-case column name,
 * which toString returns instead of the constant's own name.
 */
package com.brabelor.kettle.kettlerela.dao;

public enum KettleRelaColumnName {
	   id("C_IDEN"),
	   c_GROUP_CODE("C_GROUP_CODE"),//任务组编码
	   c_GROUP_NAME("C_GROUP_NAME"),//任务组名称
	   c_TASK_NAME("C_TASK_NAME"),//任务名称
	   c_TASK_DESC("C_TASK_DESC"),//描述
	   c_TASK_TYPE("C_TASK_TYPE");
		
		public String value;

		KettleRelaColumnName(String value) {
			this.value = value;
		}

		public String toString() {
			return value;
		}
}
