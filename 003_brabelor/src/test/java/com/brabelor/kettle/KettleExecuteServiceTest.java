package com.brabelor.kettle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabelor.framework.api.busoperservice.BenRecordLogger;
import com.brabelor.framework.api.service.HttpServiceFactory;
import com.brabelor.kettle.kettleExecute.service.IKettleExecuteService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Host tasks run from a file repository (test resources repo/) by operation code, ports and date. */
class KettleExecuteServiceTest {

	@BeforeEach
	void repository() {
		System.setProperty("kettle.file.repository", KettleExecuteServiceTest.class.getResource("/repo/").toString());
	}

	@AfterEach
	void reset() {
		System.clearProperty("kettle.file.repository");
	}

	private static List<BenRecordLogger.Entry> execute(String code, String tasks) {
		IKettleExecuteService service = (IKettleExecuteService) HttpServiceFactory.getInstance()
				.createService(IKettleExecuteService.class);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("C_OPER_CODE", code);
		map.put("C_PORT_CODE", Arrays.asList("P001", "P'002"));
		map.put("D_START", "2024-03-15");
		map.put("TASKS", tasks);
		assertEquals("", service.doExecute(map));
		return BenRecordLogger.journal().stream().filter(e -> code.equals(e.execProcCode)).collect(Collectors.toList());
	}

	private static String task(String type, String name) {
		return "{\"c_TASK_TYPE\":\"" + type + "\",\"C_TASK_NAME\":\"" + name + "\"}";
	}

	@Test
	void chosenJobsAndTransformationsRun() {
		List<BenRecordLogger.Entry> records = execute("k1",
				"[" + task("JOB", "DailyLoad") + "," + task("trans", "Prices") + "," + task("SQL", "ignored") + "]");
		assertEquals(2, records.size());
		assertEquals("Run", records.get(0).state);
		assertEquals("Success", records.get(1).state);
		assertEquals("执行Kettle接口成功", records.get(1).mes);
	}

	@Test
	void aFailingJobStopsTheRunAndIsRecorded() {
		List<BenRecordLogger.Entry> records = execute("k2",
				"[" + task("JOB", "DailyLoad") + "," + task("JOB", "NoParams") + "," + task("TRANS", "Prices") + "]");
		assertEquals("Fail", records.get(1).state);
		assertTrue(records.get(1).mes.startsWith("NoParams任务作业执行失败"), records.get(1).mes);
		assertEquals("Fail", execute("k3", "[" + task("TRANS", "Missing") + "]").get(1).state);
		// a job whose entry fails: its log text is the recorded reason
		String mes = execute("k5", "[" + task("JOB", "Broken") + "]").get(1).mes;
		assertTrue(mes.contains("Unable to run transformation NoSuchFile.ktr"), mes);
	}

	@Test
	void anUnreachableRepositoryIsAFailRecord() {
		System.setProperty("kettle.file.repository", "no-protocol");
		List<BenRecordLogger.Entry> records = execute("k4", "[" + task("JOB", "DailyLoad") + "]");
		assertEquals(2, records.size());
		assertEquals("Fail", records.get(1).state);
	}
}
