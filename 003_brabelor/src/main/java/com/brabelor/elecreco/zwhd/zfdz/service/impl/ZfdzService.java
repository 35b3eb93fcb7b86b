/*
 * Answers condition queries. It resolves a data class from the request's dataClass entry, has
 * ZfdzDao load rows of that class, picks a list-header configuration from the DZ_TYPE entry, and
 * packs rows and headers into a QueryRes. The constructor builds one ZfdzDao on the framework's
 * database pool and stores it in its own field and in the inherited dao field, so base-class
 * operations use the same DAO. Port queries go straight to that DAO.
 */
package com.brabelor.elecreco.zwhd.zfdz.service.impl;

import com.brabelor.elecreco.zwhd.zfdz.dao.ZfdzDao;
import com.brabelor.elecreco.zwhd.zfdz.dao.ZfdzSqlBuilder;
import com.brabelor.elecreco.zwhd.zfdz.service.IZfdzService;
import com.brabelor.framework.api.common.co.BasePojo;
import com.brabelor.framework.api.context.AppContext;
import com.brabelor.framework.api.exception.YssRuntimeException;
import com.brabelor.framework.api.mvc.biz.ServiceBus;
import com.brabelor.framework.api.service.ServiceException;
import com.brabelor.framework.api.servlet.pojo.QueryRes;
import com.brabelor.framework.db.DbPoolFactory;
import com.brabelor.mvc.pojo.PojoLoader;
import com.brabelor.mvc.pojo.sysinit.HeadKey;
import com.brabelor.mvc.pojo.sysinit.ListHeadDtl;

import java.util.HashMap;
import java.util.List;

public class ZfdzService extends ServiceBus<ZfdzService> implements IZfdzService {
	
	HashMap<String, Object> portDict = new HashMap<String, Object>();	
	
	private ZfdzDao zfdzDao = null;

	public ZfdzService() throws Exception {	
		zfdzDao = new ZfdzDao(DbPoolFactory.getInstance().getPool(),new ZfdzSqlBuilder());
		dao = zfdzDao;
	}

	@Override
	public QueryRes queryByCondition(HashMap<String, Object> paraMap){
		QueryRes queryRes = new QueryRes();
		String classString ="";
		Class<?> clazz = null;
		List<BasePojo> dataList = null ;
		
		String menuId = "";
		
		try{
			
			
			if(paraMap != null){
				classString = String.valueOf(paraMap.get("dataClass"));
				clazz = PojoLoader.getPojoClassById(classString, bundleContext);
				
			}		
			
			
			// clazz stays null when paraMap is null, and the DAO still receives it.
			dataList = zfdzDao.queryByCondition(paraMap,clazz);
			
			// Example: DZ_TYPE "DATA_FSE" selects menu id "zfdz_fse"; an unmatched value or a
			// missing key leaves menuId at its initial value when the header map is looked up.
			if(paraMap !=null && paraMap.containsKey("DZ_TYPE")){
				String dzType = (String) paraMap.get("DZ_TYPE");
				
				if("DATA_YE".equals(dzType)){
					menuId = "zfdz_ye";
				}else if("DATA_FSE".equals(dzType)){
					menuId = "zfdz_fse";
				}else if("DATA_GZB".equals(dzType)){
					menuId = "zfdz_gzb";
				}else if("DATA_TRADE".equals(dzType)){
					menuId = "zfdz_trade";
				}
				
			}
		    
			ListHeadDtl listHeadInfo = null;
			// The header keys of the chosen menu become the column definitions in the result.
			listHeadInfo = AppContext.getInstance().getListHeadMap(menuId);
           
			List<HeadKey> headKeyList = listHeadInfo.getHeadKeyList();   
			
			
			queryRes.setDataList(dataList);
			queryRes.setHeadKeyList(headKeyList);
			setShowConvertAssemble(queryRes);
			queryRes.setOperRes("Success");
            // The reported menu id is fixed at "zfdz" whatever DZ_TYPE chose, because the DZ_TYPE
            // id serves only to look up headers.
            queryRes.setMenuId("zfdz");
			
		}catch(Exception ex){
			// Framework runtime exceptions are rethrown as they are; any other failure is logged
			// and wrapped in a new ServiceException.
			if(ex instanceof YssRuntimeException)  
	        {  
	           throw (ServiceException)ex;    
	        }  

	        logger.log(ex.getMessage());
	        throw new ServiceException(ex);  
		}
		
		
		

		
		
		return queryRes;
	}
	
	/**
	 * 查询端口信息
	 */
	public QueryRes queryPorts(HashMap<String, Object> paraDict) throws Exception{
		// Delegates directly to the DAO, so any exception reaches the caller unwrapped.
		return zfdzDao.queryPorts(paraDict);
	}


}
