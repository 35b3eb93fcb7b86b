/*
 * Drives the Kettle execute service obtained from the service factory. Each test builds a request
 * map holding an operation code, two port codes, a start date and a JSON array of tasks, then
 * reads back the journal entries logged under that code. Before each test the file repository
 * property is set to the repo/ resource folder. After each test that property is cleared, along
 * with the file-store and database-link properties, so a test that overrides them cannot affect
 * the next one. The tests cover file repositories (including one in a folder with a space), an
 * unreachable repository, a configured file list and an in-memory H2 database repository filled by
 * hand.
 */
package com.brabelor.kettle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabelor.framework.api.busoperservice.BenRecordLogger;
import com.brabelor.framework.api.service.HttpServiceFactory;
import com.brabelor.kettle.kettleExecute.service.IKettleExecuteService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import kettle.service.IKettleDataService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Host tasks run from a file repository (test resources repo/) or a database one, by operation code, ports, date. */
class KettleExecuteServiceTest {

	@BeforeEach
	void repository() {
		// getResource on a folder returns a URL, so the property holds a file: URL string rather
		// than a plain path.
		System.setProperty("kettle.file.repository", KettleExecuteServiceTest.class.getResource("/repo/").toString());
	}

	@AfterEach
	void reset() {
		System.clearProperty("kettle.file.repository");
		System.clearProperty("filestore.root");
		System.clearProperty("dblink.kettle.db");
	}

	/**
	 * Returns only the journal entries whose execProcCode equals code. Each test uses its own code
	 * (k1 to k8), so entries left by earlier calls in the shared journal are skipped. Index 0 is
	 * read as the start record and index 1 as the outcome, for example "Run" then "Success".
	 */
	private static List<BenRecordLogger.Entry> execute(String code, String tasks) {
		IKettleExecuteService service = (IKettleExecuteService) HttpServiceFactory.getInstance()
				.createService(IKettleExecuteService.class);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("C_OPER_CODE", code);
		map.put("C_PORT_CODE", Arrays.asList("P001", "P'002"));
		map.put("D_START", "2024-03-15");
		map.put("TASKS", tasks);
		// doExecute is expected to return an empty string even when a task fails; a failure shows
		// only as a Fail entry in the journal.
		assertEquals("", service.doExecute(map));
		return BenRecordLogger.journal().stream().filter(e -> code.equals(e.execProcCode)).collect(Collectors.toList());
	}

	/**
	 * Builds one task object by concatenation, with no escaping. The type key is spelled
	 * c_TASK_TYPE with a lowercase c while the name key is C_TASK_NAME, and the type is passed
	 * exactly as given, so variants such as "trans" are exercised.
	 */
	private static String task(String type, String name) {
		return "{\"c_TASK_TYPE\":\"" + type + "\",\"C_TASK_NAME\":\"" + name + "\"}";
	}

	@Test
	void chosenJobsAndTransformationsRun() {
		// PricesLoad runs its transformation by the path ${Internal.Job.Filename.Directory}/Prices.ktr
		List<BenRecordLogger.Entry> records = execute("k1", "[" + task("JOB", "DailyLoad") + "," + task("JOB", "PricesLoad")
				+ "," + task("trans", "Prices") + "," + task("SQL", "ignored") + "]");
		// Four tasks are sent, one of them of type SQL, yet only two entries are logged: one start
		// record and one outcome for the whole run.
		assertEquals(2, records.size());
		assertEquals("Run", records.get(0).state);
		assertEquals("Success", records.get(1).state);
		assertEquals("执行Kettle接口成功", records.get(1).mes);
	}

	@Test
	void aFailingJobStopsTheRunAndIsRecorded() {
		List<BenRecordLogger.Entry> records = execute("k2",
				"[" + task("JOB", "DailyLoad") + "," + task("JOB", "NoParams") + "," + task("TRANS", "Prices") + "]");
		// DailyLoad runs before NoParams, and the outcome message begins with the name of the
		// failing job.
		assertEquals("Fail", records.get(1).state);
		assertTrue(records.get(1).mes.startsWith("NoParams任务作业执行失败"), records.get(1).mes);
		// A transformation name with no file in the repository also ends the run with Fail.
		assertEquals("Fail", execute("k3", "[" + task("TRANS", "Missing") + "]").get(1).state);
		// a job whose entry fails: its log text is the recorded reason
		String mes = execute("k5", "[" + task("JOB", "Broken") + "]").get(1).mes;
		assertTrue(mes.contains("Unable to run transformation NoSuchFile.ktr"), mes);
	}

	@Test
	void anUnreachableRepositoryIsAFailRecord() {
		// The value has no URL scheme; the run still logs a start entry and a Fail outcome, two
		// entries in all, instead of throwing out of doExecute.
		System.setProperty("kettle.file.repository", "no-protocol");
		List<BenRecordLogger.Entry> records = execute("k4", "[" + task("JOB", "DailyLoad") + "]");
		assertEquals(2, records.size());
		assertEquals("Fail", records.get(1).state);
	}

	@Test
	void aRepositoryInAFolderWithASpaceRuns(@TempDir Path root) throws Exception {
		Path repo = Files.createDirectories(root.resolve("etl repo"));
		// Only DailyLoad.kjb is copied into the new folder. repo.toUri() encodes the space in "etl
		// repo" as %20.
		Files.copy(Path.of(KettleExecuteServiceTest.class.getResource("/repo/DailyLoad.kjb").toURI()), repo.resolve("DailyLoad.kjb"));
		System.setProperty("kettle.file.repository", repo.toUri().toString());
		assertEquals("Success", execute("k8", "[" + task("JOB", "DailyLoad") + "]").get(1).state);
	}

	@Test
	void configuredFilesRunWhateverTheCaseOfTheirExtension(@TempDir Path root) throws Exception {
		// The configuration is read from yssperipheral/kettle.xml under filestore.root; its file
		// names use the mixed-case extensions .Kjb and .KTR.
		Files.createDirectories(root.resolve("yssperipheral"));
		Files.writeString(root.resolve("yssperipheral/kettle.xml"), "<appinfo><rep RepositoryType=\"XmlRepository\">"
				+ "<repinfo fileName=\"DailyLoad.Kjb\"/><repinfo fileName=\"Prices.KTR\"/></rep></appinfo>");
		System.setProperty("filestore.root", root.toString());
		// There is no assertion: the test passes if controlRun finishes without throwing for one
		// port and one date.
		new KettleDataService().controlRun(Arrays.asList("P001"), "2024-03-15");
	}

	@Test
	void aDatabaseRepositoryListsRunsAndGivesAJobsParameters(@TempDir Path root) throws Exception {
		Files.createDirectories(root.resolve("yssperipheral"));
		Files.writeString(root.resolve("yssperipheral/kettle.xml"),
				"<appinfo><rep RepositoryType=\"DbRepository\"><repinfo repName=\"repo\" repPassword=\"x\"/></rep></appinfo>");
		System.setProperty("filestore.root", root.toString());
		// System.nanoTime gives each in-memory database its own name, and DB_CLOSE_DELAY=-1 keeps
		// the database alive after its last connection closes, so the rows inserted below are
		// still there when the service reconnects.
		String db = "mem:kettle" + System.nanoTime() + ";DB_CLOSE_DELAY=-1";
		System.setProperty("dblink.kettle.db", db);
		// The service is created before the insert because the REPO_OBJECT table exists only once
		// the repository has connected.
		IKettleDataService data = (IKettleDataService) HttpServiceFactory.getInstance().createService(IKettleDataService.class);
		// the repository's table exists once it has connected; jobs go in as the README shows
		try (Connection c = DriverManager.getConnection("jdbc:h2:" + db, "sa", "");
				PreparedStatement ps = c.prepareStatement("insert into REPO_OBJECT (OBJECT_TYPE, DIRECTORY, NAME, DESCRIPTION, XML)"
						+ " values (?, '/', ?, ?, FILE_READ(?, 'UTF-8'))")) {
			// Each row holds type, name, description and resource file name; Broken has a null
			// description. FILE_READ loads the XML from the file path bound as parameter 4.
			String[][] rows = { { "JOB", "DailyLoad", "日终", "DailyLoad.kjb" }, { "JOB", "Broken", null, "Broken.kjb" },
					{ "TRANSFORMATION", "Prices", "行情", "Prices.ktr" } };
			for (String[] row : rows) {
				for (int i = 0; i < 3; i++) {
					ps.setString(i + 1, row[i]);
				}
				ps.setString(4, new File(KettleExecuteServiceTest.class.getResource("/repo/" + row[3]).toURI()).getPath());
				ps.executeUpdate();
			}
		}
		// The two jobs come back in alphabetical order, and the transformation list is separate,
		// giving "[Broken, DailyLoad][Prices]".
		assertEquals("[Broken, DailyLoad][Prices]", Arrays.toString(data.getJobNames()) + Arrays.toString(data.getTransNames()));
		assertEquals("日终/行情", data.getJobDescByName("DailyLoad") + "/" + data.getTransDescByName("Prices"));
		// The cast reaches getArgsByName on the implementing class; DailyLoad declares the two
		// parameters portCode and actDate.
		assertEquals("[portCode, actDate]", ((KettleDataService) data).getArgsByName("DailyLoad").toString());
		assertEquals("Success", execute("k6", "[" + task("JOB", "DailyLoad") + "," + task("TRANS", "Prices") + "]").get(1).state);
		assertEquals("Fail", execute("k7", "[" + task("JOB", "Broken") + "]").get(1).state);
	}
}
