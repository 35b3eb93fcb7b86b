/*
 * Names CwHd fields and maps each to its result column label, which toString returns. id maps to
 * an empty label.
 */
package com.brabelor.elecreco.zwhd.vb.dao;

public enum GzbHdColumnName {
    id(""),

	c_PORT_NAME("C_PORT_NAME"),
	c_KM_CODE("C_KM_CODE"),
	c_KM_NAME("C_KM_NAME"),
	c_DC_CODE("C_DC_CODE"),
	c_KM_CODE2("C_KM_CODE2"),
	c_KM_NAME2("C_KM_NAME2"),	
	n_AMOUNT("N_AMOUNT"),
	/**
	 * Cost and market-value fields map to N_ORIG_COST and N_ORIG_MV labels, not to names matching
	 * the constant.
	 */
	n_PORT_MONEY("N_ORIG_COST"),
	n_ORIG_MONEY("N_ORIG_MV"),
	n_AMOUNT2("N_AMOUNT2"),
	n_PORT_MONEY2("N_ORIG_COST2"),
	n_ORIG_MONEY2("N_ORIG_MV2"),
	n_AMOUNT_DIFF("N_AMOUNT_DIFF"),
	n_PORT_MONEY_DIFF("N_ORIG_COST_DIFF"),
	n_ORIG_MONEY_DIFF("N_ORIG_MV_DIFF"),
    diff("DIFF");


    private String value;

    GzbHdColumnName(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value.toString();
    }

}
