/*
 * Runs a batch of Kettle jobs and transformations and logs the run. doExecute reads the operation
 * code, port codes, start date and a JSON task list from the map, splits the tasks by type and
 * calls the remote Kettle data service with two SQL-fragment parameters. The log record is written
 * before and after execution, so each call writes it twice.
 */
package com.brabelor.kettle.kettleExecute.service.impl;

import com.brabelor.framework.api.busoperservice.ILogger;
import com.brabelor.framework.api.common.co.BEN_RECORD;
import com.brabelor.framework.api.mvc.biz.ServiceBus;
import com.brabelor.framework.api.service.DataProcServiceFactroy;
import com.brabelor.framework.api.service.HttpServiceFactory;
import com.brabelor.framework.api.util.JsonUtil;
import com.brabelor.framework.context.ContextFactory;
import com.brabelor.framework.util.DateUtil;
import com.brabelor.kettle.kettleExecute.service.IKettleExecuteService;
import com.brabelor.kettle.kettlerela.pojo.KettleRela;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kettle.service.IKettleDataService;

public class KettleExecuteService extends ServiceBus<KettleExecuteService> implements IKettleExecuteService {
	/**
	 * Writes the log record under the operation code.
	 */
	private ILogger sender = (ILogger)DataProcServiceFactroy.getInstance().createService(ILogger.class);

	public String doExecute(HashMap<String, Object> paraMap) {
		
		String execProcCode=(String) paraMap.get("C_OPER_CODE");//获取code
		@SuppressWarnings("unchecked")
		List<String> portCodeList=(List<String>) paraMap.get("C_PORT_CODE");////获取portCode
		String date=String.valueOf(paraMap.get("D_START"));//获取日期
		// TASKS is parsed as a JSON array of KettleRela objects.
		List<KettleRela> list=JsonUtil.toList(String.valueOf(paraMap.get("TASKS")), KettleRela.class);//获取需要执行多个任务列表
	
		BEN_RECORD ben_Record=new BEN_RECORD(ContextFactory.getContext().getUserCode());
		// If the date cannot be parsed, the error is only logged and the run still goes ahead.
		try {
			ben_Record.init("", "Kettle接口", DateUtil.toDate(date));
		} catch (Exception e) {
			logger.log(e.getMessage());
		}
		ben_Record.BeginLog("开始执行Kettle接口");
		sender.write(execProcCode, ben_Record);
		
		ArrayList<String> jobList=new ArrayList<String>();
		ArrayList<String> transList=new ArrayList<String>();
		// Types match case-insensitively; a task that is neither JOB nor TRANS is skipped.
		for (KettleRela kettleRela : list) {//区分任务类型
			if("JOB".equalsIgnoreCase(kettleRela.getC_TASK_TYPE())){
				jobList.add(kettleRela.getC_TASK_NAME());
			}else if("TRANS".equalsIgnoreCase(kettleRela.getC_TASK_TYPE())){
				transList.add(kettleRela.getC_TASK_NAME());
			}
		}
		HashMap<String, String> paramsMap = new HashMap<String, String>();//包装入参
		// Port codes A and B give ('A','B'); an empty list gives ().
		paramsMap.put("portCode", "("+convertListToString(portCodeList)+")");
		// Date string d becomes to_date('d','yyyy-MM-dd'), so D_START must match that format.
		paramsMap.put("actDate", "to_date("+quoteLiteral(date)+",'yyyy-MM-dd')");
		
		IKettleDataService kettleDataService=(IKettleDataService) HttpServiceFactory.getInstance().createService(IKettleDataService.class);
		try {
			// Jobs run before transformations; if runJobs throws, the transformations never start.
			if(jobList.size()>0){
				kettleDataService.runJobs(jobList, paramsMap);
			}
			if(transList.size()>0){
				kettleDataService.runTransfers(transList, paramsMap);
			}
			ben_Record.EndLog_Success("执行Kettle接口成功");
		} catch (Exception ex) {
			ben_Record.EndLog_Fail(ex.getMessage());
			ben_Record.setC_Mes_Detail(ex.getMessage()+"\r\n"+(ex.getCause()==null?"":ex.getCause().getMessage()));
		}
		sender.write(execProcCode, ben_Record);
		
		return "";
	}
	
	/**
	 * Joins quoted values with bare commas, so [A, B] becomes 'A','B'.
	 */
	private String convertListToString(List<String> list){
		StringBuffer strBuff=new StringBuffer();
		int length=list.size();
		for(int i=0;i<length;i++){
			strBuff.append(quoteLiteral(String.valueOf(list.get(i))));
			if(i+1<length){
				strBuff.append(",");
			}
		}
		return strBuff.toString();
	}

	/**
	 * Doubles embedded quotes, so O'Neil becomes 'O''Neil'.
	 */
	private String quoteLiteral(String value){
		return "'" + value.replace("'", "''") + "'";
	}
}
