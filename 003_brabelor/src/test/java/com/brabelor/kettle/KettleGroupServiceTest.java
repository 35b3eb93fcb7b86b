/*
 * Exercises the task-group maintenance service and the data service that lists checked groups,
 * both obtained from the service factory. TestDb.fresh resets the database before each test. One
 * test takes groups through insert, audit, update, query and delete, checking the T_V_K_GROUP row
 * count and the audit state along the way. The other checks that inserting an existing group code
 * throws ErrorMessageException. The groups helper builds one KettleGroup per code, named by
 * prefixing the code and given the parent code [root].
 */
package com.brabelor.kettle;

import com.brabelor.TestDb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabelor.framework.api.common.co.BasePojo;
import com.brabelor.framework.api.exception.ErrorMessageException;
import com.brabelor.framework.api.service.HttpServiceFactory;
import com.brabelor.framework.api.servlet.pojo.QueryRes;
import com.brabelor.kettle.kettlegroup.pojo.KettleGroup;
import com.brabelor.kettle.kettlegroup.service.IKettleGroupDataService;
import com.brabelor.kettle.kettlegroup.service.IKettleGroupService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Task-group screen (T_V_K_GROUP) and the checked-group data service, through the registry. */
class KettleGroupServiceTest {
	private IKettleGroupService service;

	@BeforeEach
	void setUp() {
		// Resets the database so row counts start from zero in every test.
		TestDb.fresh();
		service = (IKettleGroupService) HttpServiceFactory.getInstance().createService(IKettleGroupService.class);
	}

	private static List<BasePojo> groups(String... codes) {
		List<BasePojo> list = new ArrayList<BasePojo>();
		for (String code : codes) {
			KettleGroup g = new KettleGroup();
			g.setC_GROUP_CODE(code);
			g.setC_GROUP_NAME("组" + code);
			g.setC_GROUP_CODE_P("[root]");
			list.add(g);
		}
		return list;
	}

	@Test
	void groupsAreSavedAuditedListedUpdatedAndDeleted() throws Exception {
		List<BasePojo> saved = groups("G1", "G2");
		// A successful insert returns a message beginning with the code INF-000001.
		assertTrue(service.insert(saved).startsWith("INF-000001"));
		assertEquals(2, Integer.parseInt(TestDb.one("select count(*) from T_V_K_GROUP")));

		// Only G1 is audited, so the checked-group list must hold exactly G1.
		service.auditById(saved.subList(0, 1));
		List<KettleGroup> checked = ((IKettleGroupDataService) HttpServiceFactory.getInstance()
				.createService(IKettleGroupDataService.class)).getDataList();
		assertEquals(1, checked.size());
		assertEquals("G1", checked.get(0).getC_GROUP_CODE());

		((KettleGroup) saved.get(1)).setC_GROUP_NAME("改名");
		service.updateById(saved.subList(1, 2));
		HashMap<String, Object> query = new HashMap<String, Object>();
		// The query map names the pojo class under dataClass; with no other condition, both rows
		// come back.
		query.put("dataClass", KettleGroup.class.getName());
		QueryRes res = service.queryByCondition(query);
		assertEquals(2, res.getDataList().size());
		KettleGroup g2 = (KettleGroup) res.getDataList().stream()
				.filter(p -> "G2".equals(((KettleGroup) p).getC_GROUP_CODE())).findFirst().get();
		assertEquals("改名", g2.getC_GROUP_NAME());
		// After the update G2 still has audit state 0, meaning it was never audited.
		assertEquals(0, g2.getAuditState());

		// Deleting G1 leaves one row.
		service.deleteById(saved.subList(0, 1));
		assertEquals(1, Integer.parseInt(TestDb.one("select count(*) from T_V_K_GROUP")));
	}

	@Test
	void duplicateGroupCodeIsRefused() {
		service.insert(groups("G1"));
		assertThrows(ErrorMessageException.class, () -> service.insert(groups("G1")));
	}
}
