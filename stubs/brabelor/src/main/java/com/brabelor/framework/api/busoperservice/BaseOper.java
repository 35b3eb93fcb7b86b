// Stand-in for the platform's batch-operation base (com.brabelor.framework): the operation engine
// hands each operation its log sink (the registered ILogger) before it runs.
package com.brabelor.framework.api.busoperservice;

import com.brabelor.framework.api.service.DataProcServiceFactroy;

public abstract class BaseOper implements IBaseOper {
	protected ILogger sender = (ILogger) DataProcServiceFactroy.getInstance().createService(ILogger.class);
	protected String execProcCode = "";
}
