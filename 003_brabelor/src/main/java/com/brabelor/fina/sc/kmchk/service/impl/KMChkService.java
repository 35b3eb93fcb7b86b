/*
 * Service for check plans. Its delete removes plans and their mappings through KMChkDao's
 * transactional deletePlanById and returns a success message built for the current menu id. The
 * constructor puts one DAO into its own field and into the inherited dao field.
 */
package com.brabelor.fina.sc.kmchk.service.impl;

import com.brabelor.fina.sc.kmchk.dao.KMChkDao;
import com.brabelor.fina.sc.kmchk.dao.KMChkSqlBuilder;
import com.brabelor.framework.api.common.co.BasePojo;
import com.brabelor.framework.api.exception.ErrorMessageException;
import com.brabelor.framework.api.exception.YssRuntimeException;
import com.brabelor.framework.api.mvc.MvcConstant;
import com.brabelor.framework.api.mvc.biz.ServiceBus;
import com.brabelor.framework.api.service.ServiceException;
import com.brabelor.framework.db.DbPoolFactory;
import com.brabelor.mvc.returninfo.ReturnInfoGenerator;

import java.util.List;

import kmchk.service.IKMChkService;

public class KMChkService extends ServiceBus<KMChkService> implements IKMChkService{
	
	private KMChkDao serviceDao = null;

	public KMChkService()throws Exception{
		serviceDao = new KMChkDao(DbPoolFactory.getInstance().getPool(),new KMChkSqlBuilder());		
		this.dao = serviceDao;
	}
	
	/**
	 * 科目核对方案删除
	 */
	public String deleteById(List<BasePojo> pojoList) {
		String retInfo = "";
		try{
			serviceDao.deletePlanById(pojoList);
			retInfo = ReturnInfoGenerator.getDeleteOKStr(this.menuId);
		}catch(Exception ex){
			//如果是业务异常，则向上抛，其他异常，包装成Service异常。
            if(ex instanceof YssRuntimeException){
                // Framework runtime exceptions pass through as they are; other failures are logged
                // and wrapped in an ErrorMessageException that carries the delete-error message
                // for this menu.
                throw (ServiceException)ex;
            }
            logger.log(ex.getMessage());
            throw new ErrorMessageException(ex, ReturnInfoGenerator
                    .getOperErrMsg(MvcConstant._CodeDelErr, this.menuId));
		}
		return retInfo;
	}
	
}
