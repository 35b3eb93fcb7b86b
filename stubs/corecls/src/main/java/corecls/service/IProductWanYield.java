// Stand-in for the core-clearing system's client API (corecls.pojo/corecls.service), which 003 calls.
package corecls.service;

import com.brabelor.framework.api.common.co.BasePojo;

import corecls.pojo.CoreClsResObj;
import corecls.pojo.ParamObj;

import java.util.List;

/**
 * Core interface: per-ten-thousand yield push (add/update/delete by ParamObj). Implemented by the remote core
 * system, reached through the service factory.
 */
public interface IProductWanYield {

	public void initParam(ParamObj paramObj);

	public CoreClsResObj push(List<BasePojo> yieldList);
}
