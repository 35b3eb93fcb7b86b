// Stand-in for the core-clearing system's client API (corecls.pojo/corecls.service), which 003 calls.
package corecls.pojo;

import com.brabelor.framework.api.common.co.BasePojo;
import java.util.List;

/**
 * Result of one core-clearing interface: its code, function (PULL/PUSH), switch state (OPEN/CLOSE),
 * result type (callClsSuccess on success), description and the data it returned.
 */
public class CoreClsResObj {

	private String clsCode;
	private String funType;
	private String openStatus;
	private String resType;
	private String desc;
	private List<BasePojo> dataList;

	public String getClsCode() {
		return clsCode;
	}

	public void setClsCode(String clsCode) {
		this.clsCode = clsCode;
	}

	public String getFunType() {
		return funType;
	}

	public void setFunType(String funType) {
		this.funType = funType;
	}

	public String getOpenStatus() {
		return openStatus;
	}

	public void setOpenStatus(String openStatus) {
		this.openStatus = openStatus;
	}

	public String getResType() {
		return resType;
	}

	public void setResType(String resType) {
		this.resType = resType;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public List<BasePojo> getDataList() {
		return dataList;
	}

	public void setDataList(List<BasePojo> dataList) {
		this.dataList = dataList;
	}
}
