/*
 * Holds a task group's code, name and parent code with plain accessors; no field has an
 * initializer, so each reads null until set.
 */
package com.brabelor.kettle.kettlegroup.pojo;

import com.brabelor.framework.api.common.co.AuditableParamPojo;

/**
 * One task group row of T_V_K_GROUP; a group is in use once audited (N_CHECK_STATE = 1).
 */
public class KettleGroup extends AuditableParamPojo {

	private static final long serialVersionUID = 1L;

	private String c_GROUP_CODE;

	private String c_GROUP_NAME;

	/**
	 * Nothing here checks that the parent code names an existing group or that it differs from
	 * c_GROUP_CODE.
	 */
	private String c_GROUP_CODE_P;

	public String getC_GROUP_CODE() {
		return c_GROUP_CODE;
	}

	public void setC_GROUP_CODE(String cGROUPCODE) {
		c_GROUP_CODE = cGROUPCODE;
	}

	public String getC_GROUP_NAME() {
		return c_GROUP_NAME;
	}

	public void setC_GROUP_NAME(String cGROUPNAME) {
		c_GROUP_NAME = cGROUPNAME;
	}

	public String getC_GROUP_CODE_P() {
		return c_GROUP_CODE_P;
	}

	public void setC_GROUP_CODE_P(String cGROUPCODEP) {
		c_GROUP_CODE_P = cGROUPCODEP;
	}
}
