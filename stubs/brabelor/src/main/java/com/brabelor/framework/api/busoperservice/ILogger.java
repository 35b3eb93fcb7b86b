// Stand-in for the platform's operation-log sink contract (com.brabelor.framework).
package com.brabelor.framework.api.busoperservice;

import com.brabelor.framework.api.common.co.BEN_RECORD;

public interface ILogger {
	void write(String execProcCode, BEN_RECORD record);
}
