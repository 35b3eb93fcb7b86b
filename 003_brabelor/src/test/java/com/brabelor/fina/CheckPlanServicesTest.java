/*
 * Tests the generic screen operations (insert, update, query, audit, delete) for check plans,
 * subject maps, external subjects and their plans, and accounting rules on a fresh local database.
 * The static helpers create services through HttpServiceFactory and build pojo lists, query maps,
 * plans and maps; AccountCheckTest imports them too. Each test saves through a service, then
 * checks either query results or table rows read with TestDb.
 */
package com.brabelor.fina;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabelor.TestDb;
import com.brabelor.fina.sc.kmchkmap.pojo.KMChkMap;
import com.brabelor.fina.sc.kmchkmap.service.IKMChkMapService;
import com.brabelor.fina.sc.kmx.pojo.KMX;
import com.brabelor.fina.sc.kmx.service.IKMXService;
import com.brabelor.fina.sc.kmxplan.pojo.KmxPlan;
import com.brabelor.fina.sc.kmxplan.service.IKmxPlanService;
import com.brabelor.framework.api.common.co.BasePojo;
import com.brabelor.framework.api.exception.ErrorMessageException;
import com.brabelor.framework.api.mvc.biz.IServiceBus;
import com.brabelor.framework.api.service.HttpServiceFactory;
import com.brabelor.framework.api.servlet.pojo.QueryRes;
import com.brabelor.mp.hsqs.pojo.SzjzHsqs;
import com.brabelor.mp.hsqs.service.ISzjzHsqsService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import kmchk.pojo.KMChk;
import kmchk.service.IKMChkService;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Account check plans, their subject maps, external subjects and plans, accounting rules (generic screens). */
class CheckPlanServicesTest {

	@BeforeEach
	void setUp() {
		TestDb.fresh();
	}

	/**
	 * The cast to T is unchecked, so a wrong interface only surfaces as a ClassCastException where
	 * the caller uses the result.
	 */
	@SuppressWarnings("unchecked")
	static <T> T service(Class<T> iface) {
		return (T) HttpServiceFactory.getInstance().createService(iface);
	}

	/**
	 * Returns a new ArrayList, which callers can grow or shrink, unlike the fixed-size list from
	 * Arrays.asList.
	 */
	static List<BasePojo> list(BasePojo... pojos) {
		return new ArrayList<BasePojo>(Arrays.asList(pojos));
	}

	/**
	 * "dataClass" holds the pojo class name, and kv alternates key and value.
	 * query(KMChkMap.class, "C_PLAN_CODE", "HD01") gives two entries; an odd count throws
	 * ArrayIndexOutOfBoundsException on the last key.
	 */
	static HashMap<String, Object> query(Class<?> dataClass, Object... kv) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("dataClass", dataClass.getName());
		for (int i = 0; i < kv.length; i += 2) {
			map.put((String) kv[i], kv[i + 1]);
		}
		return map;
	}

	/**
	 * Every plan is for portfolio P1 with checker CHECK_INTERIOR; fun chooses FUN_CHECK or
	 * FUN_MERGE.
	 */
	static KMChk plan(String code, String fun) {
		KMChk plan = new KMChk();
		plan.setC_PLAN_CODE(code);
		plan.setC_PORT_CODE("P1");
		plan.setC_DV_FUN(fun);
		plan.setC_DV_CHECKER("CHECK_INTERIOR");
		return plan;
	}

	/**
	 * Links one internal subject to one external subject within a plan.
	 */
	static KMChkMap map(String plan, String in, String ex) {
		KMChkMap map = new KMChkMap();
		map.setC_PLAN_CODE(plan);
		map.setC_KM_CODE_IN(in);
		map.setC_KM_CODE_EX(ex);
		return map;
	}

	@Test
	void subjectMapsTakeTheNextOrderReplaceTheirExternalCodeAndAreAudited() throws Exception {
		IKMChkMapService maps = service(IKMChkMapService.class);
		maps.insert(list(map("HD01", "1002.01", "EX1"), map("HD01", "1002.02", "EX1")));
		maps.insert(list(map("HD01", "1031.01", "EX2")));
		// An empty list inserts nothing and returns an empty string.
		assertEquals("", maps.insert(list()));
		// saving EX1 again replaces its maps and takes the plan's next order
		assertTrue(maps.updateById(list(map("HD01", "1002.03", "EX1"))).startsWith("INF-000006"));

		// EX1 first took order 1 and EX2 order 2. The update replaced both EX1 maps with one map
		// at order 3, so rows read EX2:2 then EX1:3.
		QueryRes res = maps.queryByCondition(query(KMChkMap.class, "C_PLAN_CODE", "HD01"));
		List<String> rows = new ArrayList<String>();
		for (BasePojo p : res.getDataList()) {
			KMChkMap m = (KMChkMap) p;
			rows.add(m.getC_KM_CODE_EX() + ":" + m.getC_MAP_TYPE() + ":" + m.getN_MAP_ORDER());
		}
		assertEquals(Arrays.asList("EX2:OTM:2", "EX1:OTM:3"), rows);
		assertEquals("AccSubjectX_MAP", res.getMenuId());
		// Narrows the plan's maps to external code EX1, whose only internal subject is now
		// 1002.03.
		QueryRes mine = maps.queryByMyCondition(query(KMChkMap.class, "C_PLAN_CODE", "HD01", "C_KM_CODE_EX", "EX1"));
		assertEquals("1002.03", ((KMChkMap) mine.getDataList().get(0)).getC_KM_CODE_IN());

		KMChkMap ex2 = (KMChkMap) res.getDataList().get(0);
		// The operator is set on the pojo before auditing; audit sets N_CHECK_STATE to 1 and
		// unaudit sets it back to 0.
		ex2.setOperator("auditor");
		maps.auditById(list(ex2));
		assertEquals("1", TestDb.one("select N_CHECK_STATE from T_F_SC_CHECK_MAP where C_KM_CODE_EX = 'EX2'"));
		maps.unAuditById(list(ex2));
		assertEquals("0", TestDb.one("select N_CHECK_STATE from T_F_SC_CHECK_MAP where C_KM_CODE_EX = 'EX2'"));
		maps.deleteById(list(ex2));
		// Deleting EX2 leaves only the single EX1 map.
		assertEquals("1", TestDb.one("select count(*) from T_F_SC_CHECK_MAP"));
	}

	@Test
	void plansAreSavedQueriedAndDeletedWithTheirMapsAndDuplicatesRefused() throws Exception {
		IKMChkService plans = service(IKMChkService.class);
		KMChk hd01 = plan("HD01", "FUN_CHECK");
		plans.insert(list(hd01, plan("HD02", "FUN_MERGE")));
		service(IKMChkMapService.class).insert(list(map("HD01", "1002.01", "EX1")));
		service(IKMChkMapService.class).insert(list(map("HD02", "1002.01", "EX1")));
		// Only HD02 has the FUN_MERGE function.
		assertEquals(1, plans.queryByCondition(query(KMChk.class, "C_DV_FUN", "FUN_MERGE")).getDataList().size());

		// A second plan with code HD01 is refused.
		assertThrows(ErrorMessageException.class, () -> plans.insert(list(plan("HD01", "FUN_CHECK"))));

		plans.deleteById(list(hd01));
		// Deleting HD01 also removes its maps, leaving only HD02 in both tables.
		assertEquals("HD02", TestDb.one("select listagg(C_PLAN_CODE, ',') from T_F_SC_CHECK_PLAN"));
		assertEquals("HD02", TestDb.one("select listagg(C_PLAN_CODE, ',') from T_F_SC_CHECK_MAP"));
	}

	@Test
	void externalSubjectPlansCascadeToTheirSubjects() throws Exception {
		IKmxPlanService plans = service(IKmxPlanService.class);
		KmxPlan plan = new KmxPlan();
		plan.setC_PLAN_CODE("EXP1");
		plans.insert(list(plan));
		// The same plan code, and below the same subject, cannot be inserted twice.
		assertThrows(ErrorMessageException.class, () -> plans.insert(list(plan)));
		IKMXService subjects = service(IKMXService.class);
		KMX km = new KMX();
		km.setC_PLAN_CODE("EXP1");
		km.setC_KM_CODE("EX1");
		km.setC_KM_NAME("外部科目");
		subjects.insert(list(km));
		assertThrows(ErrorMessageException.class, () -> subjects.insert(list(km)));
		assertEquals("外部科目", ((KMX) subjects.queryByCondition(query(KMX.class, "C_PLAN_CODE", "EXP1"))
				.getDataList().get(0)).getC_KM_NAME());

		plans.deleteById(list(plan));
		// Deleting the plan removes its external subjects as well as the plan row.
		assertEquals("0", TestDb.one("select count(*) from T_F_SC_KM_EX"));
		assertEquals("0", TestDb.one("select count(*) from T_F_SC_KM_EX_PLAN"));
	}

	@Test
	void accountingRulesAreMaintainedAndNeedAPortfolio() throws Exception {
		IServiceBus rules = service(ISzjzHsqsService.class);
		SzjzHsqs rule = new SzjzHsqs();
		rule.setC_PORT_CODE("P1");
		rule.setC_FEE_CODE("FEE1");
		rules.insert(list(rule));
		rule.setC_DESC("改");
		rules.updateById(list(rule));
		rules.auditById(list(rule));
		SzjzHsqs read = (SzjzHsqs) rules.queryByCondition(query(SzjzHsqs.class, "C_PORT_CODE", "P1")).getDataList().get(0);
		assertEquals("改", read.getC_DESC());
		// Audit state 1 after auditById, read back alongside the updated description.
		assertEquals(1, read.getAuditState());
		rules.deleteById(list(rule));
		assertEquals("0", TestDb.one("select count(*) from T_D_MP_HSQS"));

		// A rule with no portfolio code is refused on insert.
		assertThrows(ErrorMessageException.class, () -> rules.insert(list(new SzjzHsqs())));
	}
}
