// Stand-in for the core-clearing system's client API (corecls.pojo/corecls.service), which 003 calls.
package corecls.pojo;

/**
 * Call parameter of a core-clearing push interface: 1 add, 2 update, 3 delete.
 */
public class ParamObj {

	private int funcType;

	public int getFuncType() {
		return funcType;
	}

	public void setFuncType(int funcType) {
		this.funcType = funcType;
	}
}
