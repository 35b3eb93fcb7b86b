// Stand-in for the platform's screen-service base (com.brabelor.framework): generic query, save,
// update, delete and audit of the screen's table through the service's GeneralDao; the row class
// comes from the query map's "dataClass".
package com.brabelor.framework.api.mvc.biz;

import com.brabelor.framework.api.common.co.BasePojo;
import com.brabelor.framework.api.common.co.PageInation;
import com.brabelor.framework.api.context.AppContext;
import com.brabelor.framework.api.exception.ErrorMessageException;
import com.brabelor.framework.api.exception.YssRuntimeException;
import com.brabelor.framework.api.logger.LogManager;
import com.brabelor.framework.api.logger.Logger;
import com.brabelor.framework.api.mvc.MvcConstant;
import com.brabelor.framework.api.mvc.dao.GeneralDao;
import com.brabelor.framework.api.service.ServiceException;
import com.brabelor.framework.api.servlet.pojo.QueryRes;
import com.brabelor.mvc.pojo.PojoLoader;
import com.brabelor.mvc.pojo.sysinit.ListHeadDtl;
import com.brabelor.mvc.returninfo.ReturnInfoGenerator;

import java.util.HashMap;
import java.util.List;

import org.osgi.framework.BundleContext;

public class ServiceBus<T> implements IServiceBus {
	protected GeneralDao dao;
	protected Logger logger = LogManager.getLogger(getClass());
	protected String menuId = "";
	protected BundleContext bundleContext;

	public QueryRes queryByCondition(HashMap<String, Object> paraMap) {
		return query(paraMap, null);
	}

	public QueryRes queryByCondition(HashMap<String, Object> paraMap, PageInation page) {
		return query(paraMap, page == null ? getDefaultPageInation() : page);
	}

	private QueryRes query(HashMap<String, Object> paraMap, PageInation page) {
		try {
			Class<?> clazz = PojoLoader.getPojoClassById(String.valueOf(paraMap.get("dataClass")), bundleContext);
			List<BasePojo> list = dao.queryByCondition(paraMap, page, clazz);
			int count = page == null ? list.size() : queryCount(paraMap);
			QueryRes res = new QueryRes();
			fillResultObject(res, list, count, page, menuId);
			return res;
		} catch (YssRuntimeException e) {
			throw e instanceof ServiceException ? (ServiceException) e : new ServiceException(e);
		}
	}

	public int queryCount(HashMap<String, Object> paraMap) {
		return dao.queryCount(paraMap);
	}

	protected void fillResultObject(QueryRes res, List<BasePojo> dataList, int recCount, PageInation page,
			String menuId) {
		res.setDataList(dataList);
		if (page != null) {
			page.setRecordCount(recCount);
			if (recCount > 0 && page.getPageSize() > 0) {
				page.setPageCount((recCount + page.getPageSize() - 1) / page.getPageSize());
			}
			res.setPage(page);
		}
		ListHeadDtl head = AppContext.getInstance().getListHeadMap(menuId);
		if (head != null) {
			res.setHeadKeyList(head.getHeadKeyList());
		}
		res.setMenuId(menuId);
		res.setOperRes("Success");
	}

	/** Display conversion of dictionary codes: this stand-in has no dictionaries, values stay. */
	protected void setShowConvertAssemble(QueryRes res) {
	}

	protected PageInation getDefaultPageInation() {
		return new PageInation(1, 20);
	}

	public String insert(List<BasePojo> pojoList) {
		try {
			return ReturnInfoGenerator.getSaveOKStr(menuId, dao.insert(pojoList));
		} catch (YssRuntimeException e) {
			throw failure(e, MvcConstant._CodeSaveErr);
		}
	}

	public String updateById(List<BasePojo> pojoList) {
		try {
			dao.updateById(pojoList);
			return ReturnInfoGenerator.getUpdateOKStr(menuId);
		} catch (YssRuntimeException e) {
			throw failure(e, MvcConstant._CodeSaveErr);
		}
	}

	public String deleteById(List<BasePojo> pojoList) {
		try {
			dao.deleteById(pojoList);
			return ReturnInfoGenerator.getDeleteOKStr(menuId);
		} catch (YssRuntimeException e) {
			throw failure(e, MvcConstant._CodeDelErr);
		}
	}

	public String auditById(List<BasePojo> pojoList) {
		try {
			dao.auditById(pojoList, true);
			return ReturnInfoGenerator.getOperOKStr(MvcConstant._CodeCheckOK, MvcConstant._OPER_AUDIT, menuId);
		} catch (YssRuntimeException e) {
			throw failure(e, MvcConstant._CodeSaveErr);
		}
	}

	public String unAuditById(List<BasePojo> pojoList) {
		try {
			dao.auditById(pojoList, false);
			return ReturnInfoGenerator.getOperOKStr(MvcConstant._CodeUnCheckOK, MvcConstant._OPER_UNAUDIT, menuId);
		} catch (YssRuntimeException e) {
			throw failure(e, MvcConstant._CodeSaveErr);
		}
	}

	private ErrorMessageException failure(Exception e, String code) {
		logger.log(e.getMessage(), e);
		return new ErrorMessageException(e, ReturnInfoGenerator.getOperErrMsg(code, menuId));
	}

	public String getMenuId() {
		return menuId;
	}

	public void setMenuId(String menuId) {
		this.menuId = menuId;
	}
}
