/*
 * Runs Kettle jobs and transformations through a YssKettleRepository, passing each one portCode
 * and actDate parameters as ready-made SQL fragments. controlRun reads the repository settings to
 * choose what to run. For a database repository it runs either a fixed job sequence or the
 * configured comma-separated lists. For any other repository it runs each listed .kjb or .ktr file
 * once per port. The other run methods take explicit names, and either stop at the first failure,
 * log and continue, or start one thread per name.
 */
package com.brabelor.kettle;

import com.brabelor.framework.api.common.co.BasePojo;
import com.brabelor.framework.api.exception.YssException;
import com.brabelor.framework.api.logger.LogManager;
import com.brabelor.framework.api.logger.Logger;
import com.brabelor.framework.api.service.ServiceException;
import com.brabelor.framework.api.servlet.pojo.QueryRes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kettle.service.IKettleDataService;

import org.pentaho.di.repository.RepositoryObject;

public class KettleDataService implements IKettleDataService {
	private YssKettleRepository repository = null;
	private Logger logger = LogManager.getLogger(this.getClass());

	/**
	 * The field starts as null, so the first branch always runs. If building the repository
	 * throws, the error is logged and repository stays null.
	 */
	public KettleDataService() {
		if (repository == null) {
			try {
				repository = new YssKettleRepository();
			} catch (Exception ex) {
				logger.log("连接KETTLE资源库失败", ex);
			}
		} else {
			if (!repository.isStart())
				try {
					repository = new YssKettleRepository();
				} catch (Exception ex) {
					logger.log("连接KETTLE资源库失败", ex);
				}
		}
	}

	public String controlRun(List<String> listPort, String actDate)
			throws Exception {
		if ("DbRepository".equalsIgnoreCase(this.repository
				.getRepType())) {
			String strJob = this.repository.getJob();
			String strTransform = this.repository.getTransform();
			// 1、先调基础信息、行情信息
			if ("".equalsIgnoreCase(strJob) && "".equalsIgnoreCase(strTransform)) {
				List<String> jobNames = new ArrayList<String>();
				jobNames.add("BaseInfo");
				jobNames.add("Information");
				runJobs(jobNames, "", actDate);
				// 2、再调现金信息、交易数据
				if (listPort != null) {
					jobNames = new ArrayList<String>();
					jobNames.add("Cash");
					jobNames.add("Transaction");
					for (String port : listPort) {
						if (port != null && !port.equals("")) {
							runJobs(jobNames, port, actDate);
						}
					}
				}
			} else {
				// Configured names are split on commas. A setting of "A,B" with ports P1 and P2
				// runs A then B for P1, then A then B for P2.
				if (!"".equalsIgnoreCase(strJob) && listPort != null) {
					String[] jobNames = strJob.split(",");
					for (String port : listPort) {
						if (port != null && !port.equals("")) {
							List<String> strList = Arrays.asList(jobNames);
							runJobs(strList, port, actDate);
						}
					}
				}
				if (!"".equalsIgnoreCase(strTransform) && listPort != null) {
					String[] transNames = strTransform.split(",");
					for (String port : listPort) {
						if (port != null && !port.equals("")) {
							List<String> strList = Arrays.asList(transNames);
							runTransforms(strList, port, actDate);
						}
					}
				}
			}

		} else {
			ArrayList<String> listFileName = this.repository.getListFileName();
			if (listFileName != null && listPort != null) {
				for (String strFileName : listFileName) {
					for (String port : listPort) {
						if (port != null && !port.equals("")) {
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("portCode", sqlLiteral(port));
							params.put("actDate", "to_date(" + sqlLiteral(actDate)
									+ ",'yyyy-MM-dd')");
							//判断是Job还是Transfer
							String strName = strFileName.substring(strFileName
									.lastIndexOf(".") + 1);
							// The text after the last dot picks the runner: "Load.kjb" runs job
							// "Load" and "Load.ktr" runs transformation "Load". Any other
							// extension aborts with an exception.
							if ("KJB".equalsIgnoreCase(strName.toUpperCase())) {
								this.repository.runJob(strFileName.substring(0,
										strFileName.lastIndexOf(".")), params);
							} else if ("KTR".equalsIgnoreCase(strName
									.toUpperCase())) {
								this.repository.runTransfer(strFileName.substring(0,
										strFileName.lastIndexOf(".")), params);
							} else {
								throw new Exception("请先正确配置kettle资源库信息!");
							}
						}
					}
				}
			}
		}
		// The result is always null; problems surface only as thrown exceptions or log entries.
		return null;

	}

	public void runJobs(List<String> jobNames, final String port,
			final String date) {
		// One params map is built per call and shared by every job. Each Runnable is called with
		// run(), so the jobs execute one after another on the caller's thread, and a failing job
		// is logged without stopping the next one.
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("portCode", sqlLiteral(port));
		params.put("actDate", "to_date(" + sqlLiteral(date) + ",'yyyy-MM-dd')");
		for (String jobName : jobNames) {
			Runnable run = new Runnable() {

				@Override
				public void run() {
					try {
						repository.runJob(jobName, params);
					} catch (YssException e) {
						logger.log(e.getMessage());
					}
				}

			};
			run.run();
		}
	}

	public void runTransforms(List<String> transformNames, final String port,
			final String date) {
		// The try wraps the whole loop, so the first failing transformation is logged and the
		// remaining ones are skipped.
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("portCode", sqlLiteral(port));
			params.put("actDate", "to_date(" + sqlLiteral(date) + ",'yyyy-MM-dd')");
			for (String transName : transformNames) {
				this.repository.runTransfer(transName, params);
			}
		} catch (YssException e) {
			logger.log(e.getMessage());
		}
	}

	
	/**
	 * No lookup happens here: these interface methods return null, and setMenuId stores nothing.
	 */
	public <K extends BasePojo> K getDataByCode(String code)
			throws ServiceException {
		return null;
	}

	public <K extends BasePojo> List<K> getDataList() throws ServiceException {
		return null;
	}

	public QueryRes getDataListRes() throws ServiceException {
		return null;
	}

	public String getMenuId() {
		return null;
	}

	public void setMenuId(String menuId) {
		
	}

	/**
	 * Runs jobs in order and stops at the first failure, rethrowing it with the job name prefixed
	 * to the message.
	 */
	public void runJobs(List<String> jobNames,HashMap<String,String>params) throws YssException {
		for(String jobName:jobNames){
			try{
				this.repository.runJob(jobName, params);
			}catch(YssException ex){
				throw new YssException(jobName+"任务作业执行失败:"+ex.getMessage(),ex);
			}
		}
		
	}

	/**
	 * Behaves like runJobs, but the rethrown message names only the transformation; the cause's
	 * text stays in the wrapped exception.
	 */
	public void runTransfers(ArrayList<String>transNames,HashMap<String, String>params)	throws YssException {
		for(String transName:transNames){
			try{
				this.repository.runTransfer(transName, params);
			}catch(YssException ex){
				throw new YssException(transName+"转换作业执行失败",ex);
			}
		}
	}

	/**
	 * Starts one thread per job and returns without waiting. All the threads share the same params
	 * map, and failures are only logged from inside each thread.
	 */
	public void runJobsByThread(ArrayList<String>jobNames, HashMap<String, String>params){
		for(String jobName:jobNames){
			(new Thread(new JobThread(jobName,params))).start();
		}
	}

	/**
	 * Runs a single job by name and logs a failure instead of propagating it.
	 */
	class JobThread implements Runnable{
		private String jobName="";
		private HashMap<String, String>params=null;
		JobThread(String jobName,HashMap<String, String>params){
			this.jobName=jobName;
			this.params=params;
		}
		
		@Override
		public void run() {
			try {
				repository.runJob(jobName, params);
			} catch (YssException ex) {
				logger.log("任务["+jobName+"]执行失败。",ex);
			}
		}
	}
	
	public void runTransfersByThread(ArrayList<String>transNames,HashMap<String, String>params){
		for(String transName:transNames){
			(new Thread(new TransThread(transName,params))).start();
		}
	}

	class TransThread implements Runnable{
		private String transName="";
		private HashMap<String, String>params=null;
		
		TransThread(String transName,HashMap<String, String>params){
			this.transName=transName;
			this.params=params;
		}

		@Override
		public void run() {
			try {
				repository.runTransfer(transName, params);
			} catch (YssException ex) {
				logger.log("转换["+transName+"]执行失败。",ex);
			}
		}
	}

	@Override
	public String[] getJobNames() throws YssException {
		return repository.getJobNames();
	}

	@Override
	public String getJobDescByName(String name) {
		// Falls back to the name itself when the repository has no object for it.
		RepositoryObject repoObj=repository.getInfoByJobName(name);
		if(repoObj!=null){
			return repoObj.getDescription();
		}
		return name;
	}

	@Override
	public String[] getTransNames() throws YssException {
		return repository.getTransNames();
	}

	@Override
	public String getTransDescByName(String name) {
		// Uses the same fallback as getJobDescByName, applied to transformations.
		RepositoryObject repoObj=repository.getInfoByTransName(name);
		if(repoObj!=null){
			return repoObj.getDescription();
		}
		return name;
	}

	public List<String> getArgsByName(String name){
		return repository.getArgsByName(name);
	}

	/**
	 * Quotes a value as a SQL string literal by doubling its single quotes, so a'b becomes 'a''b'.
	 * A null value becomes 'null' through String.valueOf.
	 */
	private static String sqlLiteral(String value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}
}
