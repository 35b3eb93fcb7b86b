// Stand-in for the platform's auditable parameter pojo (com.brabelor.framework): audit fields a
// column enum maps to C_CHECK_BY, C_CHECK_TIME, C_UPDATE_BY, C_UPDATE_TIME, N_CHECK_STATE.
package com.brabelor.framework.api.common.co;

public class AuditableParamPojo extends BasePojo {
	private static final long serialVersionUID = 1L;
	private String operator;
	private String auditDate;
	private String modifier;
	private String modifyDate;
	private int auditState;

	public String getOperator() { return operator; }
	public void setOperator(String operator) { this.operator = operator; }
	public String getAuditDate() { return auditDate; }
	public void setAuditDate(String auditDate) { this.auditDate = auditDate; }
	public String getModifier() { return modifier; }
	public void setModifier(String modifier) { this.modifier = modifier; }
	public String getModifyDate() { return modifyDate; }
	public void setModifyDate(String modifyDate) { this.modifyDate = modifyDate; }
	public int getAuditState() { return auditState; }
	public void setAuditState(int auditState) { this.auditState = auditState; }
}
