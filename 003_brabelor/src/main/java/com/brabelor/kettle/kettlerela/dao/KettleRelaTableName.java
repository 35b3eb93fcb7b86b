/*
 * Holds the relation table's name; toString returns it, so appending the constant to SQL writes
 * the name.
 */
package com.brabelor.kettle.kettlerela.dao;

public enum KettleRelaTableName {
	   userInfo("T_V_K_GROUP_IV");
		
		public String value;

		KettleRelaTableName(String value) {
			this.value = value;
		}

		public String toString() {
			return value;
		}
}
