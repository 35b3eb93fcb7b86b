// Stand-in for the core-clearing system's client API (corecls.pojo/corecls.service), which 003 calls.
package corecls.pojo;

import java.util.List;

/**
 * Answer of a call to the core-clearing system: overall result (SUCCESS/FAIL) and the result of
 * each interface called.
 */
public class CoreClsCallRes {

	private String res;
	private List<CoreClsResObj> resList;

	public String getRes() {
		return res;
	}

	public void setRes(String res) {
		this.res = res;
	}

	public List<CoreClsResObj> getResList() {
		return resList;
	}

	public void setResList(List<CoreClsResObj> resList) {
		this.resList = resList;
	}
}
