// Stand-in for the core-clearing system's client API (corecls.pojo/corecls.service), which 003 calls.
package corecls.service;

import com.brabelor.framework.api.common.co.BasePojo;

import corecls.pojo.CoreClsResObj;

import java.util.List;

/**
 * Core interface AccMerge: takes the merged internal totals per external subject. Implemented by the remote core
 * system, reached through the service factory.
 */
public interface IAccMergeService {

	public CoreClsResObj push(List<BasePojo> kmMergeList);
}
