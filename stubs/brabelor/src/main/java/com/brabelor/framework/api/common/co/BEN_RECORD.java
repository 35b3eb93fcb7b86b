// Stand-in for the platform's business-operation log record (com.brabelor.framework): one run of
// an operation for a port and date, its begin/end state and its messages.
package com.brabelor.framework.api.common.co;

import java.util.Date;

public class BEN_RECORD extends BaseBean {
	private static final long serialVersionUID = 1L;
	public static final String STATE_RUN = "Run";
	public static final String STATE_SUCCESS = "Success";
	public static final String STATE_FAIL = "Fail";
	public static final String STATE_WARN = "Warn";

	private final String c_User_Code;
	private String c_Port_Code = "";
	private String c_Oper_Name = "";
	private Date d_Busi;
	private String c_State = "";
	private String c_Mes = "";
	private String c_Mes_Detail = "";
	private Date d_Begin;
	private Date d_End;

	public BEN_RECORD(String userCode) {
		this.c_User_Code = userCode;
	}

	public void init(String portCode, String operName, Date busiDate) {
		this.c_Port_Code = portCode;
		this.c_Oper_Name = operName;
		this.d_Busi = busiDate;
	}

	public void BeginLog(String mes) {
		d_Begin = new Date();
		c_State = STATE_RUN;
		c_Mes = mes;
	}

	private void end(String state, String mes) {
		d_End = new Date();
		c_State = state;
		c_Mes = mes;
	}

	public void EndLog_Success(String mes) { end(STATE_SUCCESS, mes); }
	public void EndLog_Fail(String mes) { end(STATE_FAIL, mes); }
	public void EndLog_Warn(String mes) { end(STATE_WARN, mes); }

	public void appendDetailMes(String mes) {
		c_Mes_Detail = (c_Mes_Detail == null || c_Mes_Detail.isEmpty()) ? mes : c_Mes_Detail + "\r\n" + mes;
	}

	public void setC_Mes_Detail(String mes) { this.c_Mes_Detail = mes; }
	public void setC_Port_Code(String portCode) { this.c_Port_Code = portCode; }
	public String getC_User_Code() { return c_User_Code; }
	public String getC_Port_Code() { return c_Port_Code; }
	public String getC_Oper_Name() { return c_Oper_Name; }
	public Date getD_Busi() { return d_Busi; }
	public String getC_State() { return c_State; }
	public String getC_Mes() { return c_Mes; }
	public String getC_Mes_Detail() { return c_Mes_Detail; }
	public Date getD_Begin() { return d_Begin; }
	public Date getD_End() { return d_End; }

	public String toString() {
		return "[" + c_State + "] " + c_Oper_Name + " port=" + c_Port_Code + " user=" + c_User_Code + ": " + c_Mes
				+ (c_Mes_Detail == null || c_Mes_Detail.isEmpty() ? "" : " | " + c_Mes_Detail);
	}
}
