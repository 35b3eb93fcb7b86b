/*
 * Serves the organisation tree view: it queries tree rows through a ZdOrgDao, attaches the list
 * headers configured under the menu id "zdorg" and applies the display conversion from ServiceBus.
 * The outcome is reported through the QueryRes status rather than thrown.
 */
package com.brabelor.elecreco.oraclezz.zdorg.service.impl;

import com.brabelor.elecreco.oraclezz.zdorg.dao.ZdOrgDao;
import com.brabelor.elecreco.oraclezz.zdorg.dao.ZdOrgSqlBuilder;
import com.brabelor.elecreco.oraclezz.zdorg.service.IZdOrgService;
import com.brabelor.framework.api.common.co.BasePojo;
import com.brabelor.framework.api.context.AppContext;
import com.brabelor.framework.api.mvc.biz.ServiceBus;
import com.brabelor.framework.api.servlet.pojo.QueryRes;
import com.brabelor.framework.db.DbPoolFactory;
import com.brabelor.mvc.pojo.sysinit.HeadKey;
import com.brabelor.mvc.pojo.sysinit.ListHeadDtl;

import java.util.HashMap;
import java.util.List;

public class ZdOrgService extends ServiceBus<ZdOrgService> implements
	IZdOrgService {

    private ZdOrgDao serviceDao = null;
    String CorpOrgMemuId = "zdorg";
    
    public ZdOrgService() throws Exception {
	serviceDao = new ZdOrgDao(DbPoolFactory.getInstance().getPool(),new ZdOrgSqlBuilder());
	// Shared with the inherited dao field, which checkHasRootNode casts back to ZdOrgDao.
	dao = serviceDao;
    }

    @Override
    public QueryRes getTreeViewData(HashMap<String, Object> paraMap) {
	QueryRes queryRes = new QueryRes();
	try {
	    List<BasePojo> dataList = serviceDao.queryTreeViewData(paraMap,bundleContext);
	    ListHeadDtl listHeadInfo = AppContext.getInstance().getListHeadMap(
		    CorpOrgMemuId);
	    List<HeadKey> headKeyList = listHeadInfo.getHeadKeyList();
	    queryRes.setDataList(dataList);
	    queryRes.setHeadKeyList(headKeyList);
	    setShowConvertAssemble(queryRes);
	    queryRes.setOperRes("Success");
	    queryRes.setMenuId(CorpOrgMemuId);
	} catch (Exception ex) {
		// Any exception, including a missing header entry for the menu id, is logged and turned
		// into a "Fault" result. Fields set before the failure stay on the returned object, and
		// the menu id is left unset.
		logger.log("查询组织架构信息错误", ex);
	    queryRes.setOperRes("Fault");
	}
	return queryRes;
    }

	public String checkHasRootNode() {
		return ((ZdOrgDao)dao).getCheckHasRootNode();
	}

}
