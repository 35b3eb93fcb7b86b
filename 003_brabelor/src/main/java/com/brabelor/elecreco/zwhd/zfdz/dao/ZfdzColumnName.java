/*
 * Enum whose constants each carry a database column name string, returned by toString so a
 * constant can be used wherever a column name is expected; the constants are grouped under the
 * short comments that precede each block.
 */
package com.brabelor.elecreco.zwhd.zfdz.dao;

public enum ZfdzColumnName{
	//zjzh
	c_KM_CODE("C_KM_CODE"),
	c_KM_NAME("C_KM_NAME"),
	n_YE_ZZ("N_YE_ZZ"),
	n_YE_FZZJ("N_YE_FZZJ"),
	n_YE_CY("N_YE_CY"),
	
	//yuebb
	n_ZZSL("N_ZZSL"),
	n_FZSL_TOTAL("N_FZSL_TOTAL"),
	n_SLCY("N_SLCY"),
	
	//cjmx
	c_DAI_CODE("C_DAI_CODE"),
	c_SEC_CODE("C_SEC_CODE"),
	c_SEC_NAME("C_SEC_NAME"),
	n_ZZ_QSJE("N_ZZ_QSJE"),
	n_FZ_QSJE_TOTAL("N_FZ_QSJE_TOTAL"),
	n_QSJE_CY("N_QSJE_CY"),
	n_ZZ_JYJE("N_ZZ_JYJE"),
	n_FZ_JYJE_TOTAL("N_FZ_JYJE_TOTAL"),
	n_JYJE_CY("N_JYJE_CY"),
	n_ZZ_JYSL("N_ZZ_JYSL"),
	n_FZ_JYSL_TOTAL("N_FZ_JYSL_TOTAL"),
	n_JYSL_CY("N_JYSL_CY"), 
	n_ZZ_JYLX("N_ZZ_JYLX"),
	n_FZ_JYLX_TOTAL("N_FZ_JYLX_TOTAL"),
	n_JYLX_CY("N_JYLX_CY"),
	n_ZZ_JYFY("N_ZZ_JYFY"),
	n_FZ_JYFY_TOTAL("N_FZ_JYFY_TOTAL"),
	n_JYFY_CY("N_JYFY_CY")	
	;
	/**
	 * Starts as an empty string, but the constructor always replaces it, since every constant
	 * passes a literal.
	 */
	private String value = "";
	ZfdzColumnName(String value){
		this.value = value;
	}
	
	@Override
	public String toString(){
		return value.toString();
	}
	
}
