// Stand-in for the platform's database-link record (com.brabelor.framework): where another system's
// database is reached; C_DB_TYPE "ORA" = Oracle flavour, "SQL" = SQL Server flavour.
package com.brabelor.framework.api.common.co;

public class DbLink extends BasePojo {
	private static final long serialVersionUID = 1L;
	private String c_DB_MARK;
	private String c_IP;
	private String c_PORT;
	private String c_DB_NAME;
	private String c_USER;
	private String c_PWD;
	private String c_DB_TYPE;

	public String getC_DB_MARK() { return c_DB_MARK; }
	public void setC_DB_MARK(String v) { c_DB_MARK = v; }
	public String getC_IP() { return c_IP; }
	public void setC_IP(String v) { c_IP = v; }
	public String getC_PORT() { return c_PORT; }
	public void setC_PORT(String v) { c_PORT = v; }
	public String getC_DB_NAME() { return c_DB_NAME; }
	public void setC_DB_NAME(String v) { c_DB_NAME = v; }
	public String getC_USER() { return c_USER; }
	public void setC_USER(String v) { c_USER = v; }
	public String getC_PWD() { return c_PWD; }
	public void setC_PWD(String v) { c_PWD = v; }
	public String getC_DB_TYPE() { return c_DB_TYPE; }
	public void setC_DB_TYPE(String v) { c_DB_TYPE = v; }
}
