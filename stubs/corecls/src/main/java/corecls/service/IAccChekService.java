// Stand-in for the core-clearing system's client API (corecls.pojo/corecls.service), which 003 calls.
package corecls.service;

import com.brabelor.framework.api.common.co.BasePojo;

import corecls.pojo.CoreClsResObj;

import java.util.List;

/**
 * Core interface AccChek: balances of the external subjects of a product on a check date. Implemented by the remote core
 * system, reached through the service factory.
 */
public interface IAccChekService {

	public CoreClsResObj pull(List<BasePojo> productList, List<BasePojo> kmList);
}
