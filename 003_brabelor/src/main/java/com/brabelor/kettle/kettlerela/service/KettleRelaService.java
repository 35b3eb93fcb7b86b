/*
 * Exposes relation data to callers by combining Kettle transformation and job names with the
 * relation table. The constructor builds one KettleRelaDao, used directly for queries and writes
 * and also set as the inherited dao for framework error messages. getKettleRelaInfos reads only
 * Kettle, not the table, and wraps the rows with the list headers registered under "kettleRela".
 * updateById turns DAO failures into user messages keyed by menuId, while insert lets them
 * propagate unchanged.
 */
package com.brabelor.kettle.kettlerela.service;

import com.brabelor.framework.api.common.co.BasePojo;
import com.brabelor.framework.api.context.AppContext;
import com.brabelor.framework.api.exception.ErrorMessageException;
import com.brabelor.framework.api.mvc.MvcConstant;
import com.brabelor.framework.api.mvc.biz.ServiceBus;
import com.brabelor.framework.api.servlet.pojo.QueryRes;
import com.brabelor.framework.db.DbPoolFactory;
import com.brabelor.kettle.KettleDataService;
import com.brabelor.kettle.kettlerela.IKettleRelaService;
import com.brabelor.kettle.kettlerela.dao.KettleRelaDao;
import com.brabelor.kettle.kettlerela.dao.KettleRelaSqlBuilder;
import com.brabelor.kettle.kettlerela.pojo.KettleRela;
import com.brabelor.mvc.pojo.sysinit.HeadKey;
import com.brabelor.mvc.pojo.sysinit.ListHeadDtl;
import com.brabelor.mvc.returninfo.ReturnInfoGenerator;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import kettle.service.IKettleDataService;

import tools.db.DBConnection;

public class KettleRelaService extends ServiceBus<KettleRelaService>
		implements IKettleRelaService {
	
	
	private KettleRelaDao  kettleRelaDao=null;
	
	public KettleRelaService(){
		
		// Also stored in the inherited dao field so getChkUniqueErrStrs inspects this same DAO.
		kettleRelaDao=new KettleRelaDao(DbPoolFactory.getInstance().getPool(),new KettleRelaSqlBuilder());
		dao = kettleRelaDao;
	}

	@Override
	public QueryRes getKettleRelaInfos() {
		
		List<BasePojo> list = new ArrayList<BasePojo>();
		IKettleDataService kettleDataService=new KettleDataService();
		// Both arrays start empty and each fetch has its own try, so a failed trans lookup still
		// lists jobs and the reverse.
		String[] transNames = {};
		String[] jobsNames = {};
		try {
			transNames = kettleDataService.getTransNames();
		} catch (Exception e) {
			logger.log(e.getMessage());
		}
		try {
			jobsNames = kettleDataService.getJobNames();
		} catch (Exception e) {
			logger.log(e.getMessage());
		}
		// A null array from the service is skipped like an empty one.
		if (transNames != null) {
			for (String name : transNames) {
				KettleRela kettleRela = new KettleRela();
				kettleRela.setC_TASK_NAME(name);
				// The description lookup is outside any try, so an exception here aborts the whole
				// listing.
				kettleRela.setC_TASK_DESC(kettleDataService.getTransDescByName(name));
				// Group code is left unset; these rows describe available tasks, not stored
				// relations.
				kettleRela.setC_TASK_TYPE("TRANS");
				list.add(kettleRela);
			}
		}
		if (jobsNames != null) {
			for (String name : jobsNames) {
				KettleRela kettleRela = new KettleRela();
				kettleRela.setC_TASK_NAME(name);
				kettleRela.setC_TASK_TYPE("JOB");
				kettleRela.setC_TASK_DESC(kettleDataService.getJobDescByName(name));
				list.add(kettleRela);
			}
		}
	
		QueryRes queryRes = new QueryRes();
		queryRes.setDataList(list);
		queryRes.setMenuId("kettleRela");
		// Headers come from the list definition registered under the same "kettleRela" id set as
		// menu id.
		ListHeadDtl listHeadInfo = AppContext.getInstance().getListHeadMap(
				"kettleRela");
		List<HeadKey> headKeyList = listHeadInfo.getHeadKeyList();
		queryRes.setHeadKeyList(headKeyList);
		   
		return queryRes;
		
	}

	@Override
	public   List<KettleRela>       getKettleRelaInfoByGroupCode(String groupCode) {
		return     kettleRelaDao.getKettleRelaInfoByGroupCode(groupCode);
	}
	
	public String  updateById(List<BasePojo> pojoList){
	  
		Connection conn = null;
		String retInfo = null;
		try {	
			     // The DAO's "Success" flag is not used; success is reported by a generated update
			     // message instead.
			     kettleRelaDao.updateByIds(pojoList);
			     retInfo = ReturnInfoGenerator.getUpdateOKStr(menuId);
		}  catch (Exception ex) {
				String errorMess = "";
				// ORA-00001 is Oracle's unique constraint violation; the message is built against
				// the first pojo of the list.
				if (ex.getMessage() != null && ex.getMessage().contains("ORA-00001")) {
					errorMess = ReturnInfoGenerator.getChkUniqueErrStrs(
							ex.getMessage(), dao, pojoList.get(0));
				} else if (ex.getMessage() != null && ex.getMessage().contains(
						"Invalid Date Data While oper UpdateById ! ")) {
					errorMess = ReturnInfoGenerator.getDateErrStr();
				} else {
					errorMess = ReturnInfoGenerator.getOperErrMsg(
							MvcConstant._CodeSaveErr, menuId);
				}
				// Every failure is rethrown with the chosen user message attached to the original
				// exception.
				throw new ErrorMessageException(ex, errorMess);
		
		}  finally{
				try{
					if(conn!= null){
					   DBConnection.closeConn(conn);
					}
				}catch(Exception e){
					logger.log(e.getMessage());
				}
		}
	   return retInfo;
	}

	@Override
	public String insert(List<BasePojo> pojoList) {
		// Group rows are deleted and reinserted; the new identifiers go into the save message.
		List<String>   cidenList = kettleRelaDao.saveById(pojoList);
		String retInfo = ReturnInfoGenerator.getSaveOKStr(menuId, cidenList);
		return retInfo;
	}

	@Override
	public  List<KettleRela>     getAllKettleRelaInfo(){
	    // Unlike getKettleRelaInfos, this reads stored rows, with group names filled.
	    List<KettleRela>    list = kettleRelaDao.getAllKettleRelaInfo();
		return  list;
	}

}
