package kettle.service;

import com.brabelor.framework.api.dataservice.IDataService;
import com.brabelor.framework.api.exception.YssException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * ETL-host task repository service: lists the repository's jobs and transformations and runs
 * them with parameters.
 */
public interface IKettleDataService extends IDataService {

	String[] getJobNames() throws YssException;

	String[] getTransNames() throws YssException;

	String getJobDescByName(String name);

	String getTransDescByName(String name);

	void runJobs(List<String> jobNames, HashMap<String, String> params) throws YssException;

	void runTransfers(ArrayList<String> transNames, HashMap<String, String> params) throws YssException;
}
