// Stand-in for the platform's operation-log service (com.brabelor.framework): keeps each written
// record (a copy of its state at write time) in the process-wide journal and logs a line.
package com.brabelor.framework.api.busoperservice;

import com.brabelor.framework.api.common.co.BEN_RECORD;
import com.brabelor.framework.api.logger.LogManager;
import com.brabelor.framework.api.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BenRecordLogger implements ILogger {
	/** One written record: operation code, state, message, detail, port. */
	public static final class Entry {
		public final String execProcCode, state, operName, portCode, mes, detail;

		Entry(String code, BEN_RECORD r) {
			execProcCode = code;
			state = r.getC_State();
			operName = r.getC_Oper_Name();
			portCode = r.getC_Port_Code();
			mes = r.getC_Mes();
			detail = r.getC_Mes_Detail();
		}
	}

	private static final List<Entry> JOURNAL = Collections.synchronizedList(new ArrayList<Entry>());
	private final Logger logger = LogManager.getLogger(BenRecordLogger.class);

	public void write(String execProcCode, BEN_RECORD record) {
		JOURNAL.add(new Entry(execProcCode, record));
		logger.log(execProcCode + " " + record);
	}

	public static List<Entry> journal() {
		synchronized (JOURNAL) {
			return new ArrayList<Entry>(JOURNAL);
		}
	}
}
