/*
 * Maps property names to the detail query's column labels; getColumnNameByProperty needs the names
 * to match constant names exactly. toString returns the label, and id has an empty one.
 */
package com.brabelor.elecreco.zwhd.vb.dao;

public enum YebHdColumnName {
	id(""), c_PORT_CODE("C_PORT_CODE"), c_KM_CODE("C_KM_CODE"), c_KM_NAME("C_KM_NAME"),
	n_AMOUNT("N_AMOUNT"), n_PORT_MONEY("N_PORT_MONEY"), n_ORIG_MONEY("N_ORIG_MONEY"),
	c_KM_CODE2("C_KM_CODE2"),c_KM_NAME2("C_KM_NAME2"), n_AMOUNT2("N_AMOUNT2"),
	n_PORT_MONEY2("N_PORT_MONEY2"), n_ORIG_MONEY2("N_ORIG_MONEY2"),
	n_AMOUNT_DIFF("N_AMOUNT_DIFF"),n_PORT_MONEY_DIFF("N_PORT_MONEY_DIFF"),n_ORIG_MONEY_DIFF("N_ORIG_MONEY_DIFF"),diff("DIFF");

	private String value;
	private YebHdColumnName(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return this.value.toString();
	}
}
