/*
 * Carries one group/task relation row between the DAO, the service and callers. Its fields match
 * the named columns except the identifier column, which has none. The DAO fills them from result
 * sets, the service fills task fields from Kettle names, and insert reads them back as a BasePojo.
 */
package com.brabelor.kettle.kettlerela.pojo;

import com.brabelor.framework.api.common.co.BasePojo;

public class KettleRela extends BasePojo{
	
	 private static final long serialVersionUID = 1L;
	
	 private String  c_GROUP_CODE;
	 
	 private String  c_GROUP_NAME;
	 
	 private String  c_TASK_NAME;
	 
	 /**
	  * The service sets "TRANS" or "JOB" when building rows from Kettle names.
	  */
	 private String  c_TASK_TYPE;
	 
	 private String  c_TASK_DESC;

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

	public String getC_TASK_NAME() {
		return c_TASK_NAME;
	}

	public void setC_TASK_NAME(String cTASKNAME) {
		c_TASK_NAME = cTASKNAME;
	}

	public String getC_TASK_TYPE() {
		return c_TASK_TYPE;
	}

	public void setC_TASK_TYPE(String cTASKTYPE) {
		c_TASK_TYPE = cTASKTYPE;
	}

	public String getC_TASK_DESC() {
		return c_TASK_DESC;
	}

	public void setC_TASK_DESC(String cTASKDESC) {
		c_TASK_DESC = cTASKDESC;
	}

}
