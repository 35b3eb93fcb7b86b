// Stand-in for the core-clearing system's client API (corecls.pojo/corecls.service), which 003 calls.
package corecls.service;

import com.brabelor.framework.api.common.co.BasePojo;

import corecls.pojo.CoreClsResObj;

import java.util.List;

/**
 * Core interface: product information query. Implemented by the remote core
 * system, reached through the service factory.
 */
public interface IProductInfoQueryService {

	public CoreClsResObj pull(List<BasePojo> productList);
}
