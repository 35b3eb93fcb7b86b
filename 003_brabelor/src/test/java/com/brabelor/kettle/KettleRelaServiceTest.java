/*
 * Tests the service that stores task-group contents in T_V_K_GROUP_IV and lists the tasks found in
 * the file repository. Setup resets the database, points the repository property at the repo/
 * resource folder and sets the menu id, which the listing echoes back; the property is cleared
 * after each test. The tasks helper builds one relation per name, typed TRANS for Prices and JOB
 * for any other name. The names helper renders code:task pairs sorted alphabetically, so
 * assertions do not depend on row order.
 */
package com.brabelor.kettle;

import com.brabelor.TestDb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabelor.framework.api.common.co.BasePojo;
import com.brabelor.framework.api.service.HttpServiceFactory;
import com.brabelor.framework.api.servlet.pojo.QueryRes;
import com.brabelor.kettle.kettlerela.IKettleRelaService;
import com.brabelor.kettle.kettlerela.pojo.KettleRela;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Task-group contents (T_V_K_GROUP_IV) and the repository's task list. */
class KettleRelaServiceTest {
	private IKettleRelaService service;

	@BeforeEach
	void setUp() {
		TestDb.fresh();
		System.setProperty("kettle.file.repository", KettleRelaServiceTest.class.getResource("/repo/").toString());
		service = (IKettleRelaService) HttpServiceFactory.getInstance().createService(IKettleRelaService.class);
		// getKettleRelaInfos returns this menu id unchanged, as the first test checks.
		service.setMenuId("kettleRela");
	}

	@AfterEach
	void reset() {
		System.clearProperty("kettle.file.repository");
	}

	private static List<BasePojo> tasks(String group, String... names) {
		List<BasePojo> list = new ArrayList<BasePojo>();
		for (String name : names) {
			KettleRela r = new KettleRela();
			r.setC_GROUP_CODE(group);
			r.setC_GROUP_NAME("组" + group);
			r.setC_TASK_NAME(name);
			r.setC_TASK_TYPE(name.equals("Prices") ? "TRANS" : "JOB");
			list.add(r);
		}
		return list;
	}

	private static String names(List<KettleRela> list) {
		return list.stream().map(r -> r.getC_GROUP_CODE() + ":" + r.getC_TASK_NAME()).sorted().collect(Collectors.joining(","));
	}

	@Test
	void theRepositoryTasksAreListed() {
		QueryRes res = service.getKettleRelaInfos();
		assertEquals("kettleRela", res.getMenuId());
		// The expected listing has the transformation first and then the jobs alphabetically; the
		// description is null for tasks whose file has none.
		assertEquals("Prices:TRANS:行情,Broken:JOB:null,DailyLoad:JOB:null,NoParams:JOB:null,PricesLoad:JOB:行情装载",
				res.getDataList().stream().map(p -> ((KettleRela) p).getC_TASK_NAME() + ":" + ((KettleRela) p).getC_TASK_TYPE()
						+ ":" + ((KettleRela) p).getC_TASK_DESC()).collect(Collectors.joining(",")));
		assertTrue(res.getHeadKeyList().size() > 0);
	}

	@Test
	void savingAGroupReplacesItsTasks() throws Exception {
		// Inserting G1 a second time with NoParams replaces DailyLoad and Prices instead of adding
		// to them, which leaves only G1:NoParams.
		assertTrue(service.insert(tasks("G1", "DailyLoad", "Prices")).startsWith("INF-000001"));
		service.insert(tasks("G2", "NoParams"));
		service.insert(tasks("G1", "NoParams"));
		assertEquals("G1:NoParams", names(service.getKettleRelaInfoByGroupCode("G1")));
		// updateById on G2 likewise replaces its NoParams with DailyLoad and Prices, and the
		// returned message code is INF-000006.
		assertTrue(service.updateById(tasks("G2", "DailyLoad", "Prices")).startsWith("INF-000006"));
		assertEquals("G1:NoParams,G2:DailyLoad,G2:Prices", names(service.getAllKettleRelaInfo()));
		assertEquals("组G2", service.getAllKettleRelaInfo().stream()
				.filter(r -> r.getC_GROUP_CODE().equals("G2")).findFirst().get().getC_GROUP_NAME());
		// Three rows in total (one for G1, two for G2) show that replaced tasks were deleted, not
		// left behind.
		assertEquals(3, Integer.parseInt(TestDb.one("select count(*) from T_V_K_GROUP_IV")));
	}
}
