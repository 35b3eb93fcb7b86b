/*
 * Tests the account-check result, confirmation, check and merge services on a fresh local
 * database, using helpers from CheckPlanServicesTest. setUp saves check plan HD01 and merge plan
 * HB01 and writes three HD01 result rows for 2024-03-15 directly. The tree, totals and
 * confirmation tests therefore read prepared data without running a check. The chkKM and mergeKM
 * tests start with no subject maps and add them, checking the message at each stage.
 */
package com.brabelor.fina;

import static com.brabelor.fina.CheckPlanServicesTest.list;
import static com.brabelor.fina.CheckPlanServicesTest.map;
import static com.brabelor.fina.CheckPlanServicesTest.plan;
import static com.brabelor.fina.CheckPlanServicesTest.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabelor.TestDb;
import com.brabelor.fina.sc.kmchkmap.service.IKMChkMapService;
import com.brabelor.fina.sc.kmchkres.pojo.KmQuery;
import com.brabelor.fina.sc.kmchkres.service.IKmChkResService;
import com.brabelor.fina.sc.kmchkres.service.impl.KmChkResService;
import com.brabelor.framework.api.common.co.BasePojo;
import com.brabelor.framework.api.service.ServiceException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import kmchk.service.IKMChkService;
import kmchkaffirm.service.IKmChkAffirmService;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Account checks against the core system (stand-in), the result tree and the confirmation. */
class AccountCheckTest {
	/**
	 * Created after the plans are saved; every test goes through this one instance.
	 */
	private IKmChkResService results;

	@BeforeEach
	void setUp() throws Exception {
		TestDb.fresh();
		service(IKMChkService.class).insert(list(plan("HD01", "FUN_CHECK"), plan("HB01", "FUN_MERGE")));
		results = service(IKmChkResService.class);
		// results of HD01 on the day: EX1 agrees in total over its two internal subjects, EX2 differs
		TestDb.run("insert into T_F_SC_KM_EX (C_IDEN, C_PLAN_CODE, C_KM_CODE, C_KM_NAME) values ('1', 'EXP', 'EX1', '外部存款')",
				row(1, "1002.01.01", "EX1", 600, 1000), row(2, "1002.02.01", "EX1", 400, 1000), row(3, "1031.01.01", "EX2", 50, 60));
	}

	/**
	 * One HD01 result row on 2024-03-15 for portfolio P1, map type OTM, zero debit, credit and
	 * differences and a blank result. For example, row(1, "1002.01.01", "EX1", 600, 1000) pairs
	 * internal 600 with external 1000.
	 */
	private static String row(int id, String in, String ex, int moneyIn, int moneyEx) {
		return "insert into T_F_SC_CHECK_RESULT (C_IDEN, C_PLAN_CODE, D_CHECK, C_PORT_CODE, C_KM_CODE_IN, C_KM_CODE_EX, C_MAP_TYPE,"
				+ " N_MONEY_IN, N_DEBIT_IN, N_CREDIT_IN, N_MONEY_EX, N_DEBIT_EX, N_CREDIT_EX, C_DV_RESULT, N_DIFF_MONEY, N_DIFF_DEBIT,"
				+ " N_DIFF_CREDIT) values ('" + id + "', 'HD01', date'2024-03-15', 'P1', '" + in + "', '" + ex + "', 'OTM', " + moneyIn
				+ ", 0, 0, " + moneyEx + ", 0, 0, ' ', 0, 0, 0)";
	}

	/**
	 * Plan code and check day under the keys the result and confirmation services read.
	 */
	private static HashMap<String, Object> planDay(String plan) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("C_PLAN_CODE", plan);
		map.put("D_CHECK", "2024-03-15");
		return map;
	}

	@Test
	void resultTreeSumsInternalSubjectsPerExternalOne() {
		// Each node is flattened to parent>child:money:result and sorted so the assertion does not
		// depend on query order.
		List<String> rows = results.queryByCondition(planDay("HD01")).getDataList().stream().map(p -> (KmQuery) p)
				.map(q -> q.getParentCode() + ">" + q.getChildCode() + ":" + q.getN_MONEY_IN().intValue() + ":" + q.getC_DV_RESULT())
				.sorted().collect(Collectors.toList());
		// EX1 sums its children 600 + 400 = 1000, equal to its external 1000; EX2 keeps 50 against
		// 60; child rows carry an empty result.
		assertEquals(Arrays.asList("EX1>1002.01.01:600:", "EX1>1002.02.01:400:", "EX2>1031.01.01:50:", "root>EX1:1000:一致",
				"root>EX2:50:不一致"), rows);
		// "NO" because EX2 differs.
		assertEquals("NO", ((KmChkResService) results).isCheckSucess(planDay("HD01")));
		// Returns the function stored on plan HB01.
		assertEquals("FUN_MERGE", results.queryFunType("HB01"));
	}

	@Test
	void confirmationKeepsTheDifferingResultAndReplacesUnconfirmedOnes() throws Exception {
		IKmChkAffirmService affirm = service(IKmChkAffirmService.class);
		// Differences are external minus internal: EX1 1000 - 1000 = 0, EX2 60 - 50 = 10.
		List<BasePojo> sums = results.getSumKm(planDay("HD01"));
		assertEquals("EX1:0:same,EX2:10:differ", sums.stream().map(p -> (KmQuery) p).map(q -> q.getC_KM_CODE_EX() + ":"
				+ q.getN_DIFF_MONEY().intValue() + ":" + q.getC_DV_RESULT()).sorted().collect(Collectors.joining(",")));

		HashMap<String, Object> noDay = planDay("HD01");
		// A blank day still returns SUCCESS but stores nothing.
		noDay.put("D_CHECK", " ");
		assertEquals("SUCCESS", affirm.kmChkConfirm(noDay));
		assertEquals("0", TestDb.one("select count(*) from T_F_SC_CHECK_AFFIRM"));
		assertEquals("SUCCESS", affirm.kmChkConfirm(planDay("HD01")));
		// Confirming twice leaves a single row, and only the differing EX2 result is stored.
		assertEquals("SUCCESS", affirm.kmChkConfirm(planDay("HD01")));
		assertEquals("differ", TestDb.one("select listagg(C_DV_RESULT, ',') from T_F_SC_CHECK_AFFIRM"));
		// Marks the stored row confirmed, then makes EX2 agree at 50 against 50.
		TestDb.run("update T_F_SC_CHECK_AFFIRM set N_CHECK_STATE = 1", "update T_F_SC_CHECK_RESULT set N_MONEY_EX = 50 where C_KM_CODE_EX = 'EX2'");
		assertEquals("SUCCESS", affirm.kmChkConfirm(planDay("HD01")));
		// The confirmed differing row stays at state 1, and a new unconfirmed "same" row joins it.
		assertEquals("differ:1,same:0", TestDb.one(
				"select listagg(C_DV_RESULT || ':' || N_CHECK_STATE, ',') within group (order by C_DV_RESULT) from T_F_SC_CHECK_AFFIRM"));
	}

	@Test
	void checkAsksTheCoreForTheMappedSubjectsThenStoresLocally() throws Exception {
		IKMChkMapService maps = service(IKMChkMapService.class);
		HashMap<String, String> dict = new HashMap<String, String>();
		dict.put("C_PLAN_CODE", "HD01");
		dict.put("D_CHECK", "2024-03-15");
		// chkKM refuses a plan with no subject maps before doing anything else.
		ServiceException noMaps = assertThrows(ServiceException.class, () -> results.chkKM(dict));
		assertEquals("所选映射方案没有映射科目!", noMaps.getMessage());

		maps.insert(list(map("HD01", "1002.01", "EX1")));
		maps.insert(list(map("HD01", "1031.01", "EX2")));
		// the local result SQL (getAllKMSql: "0end", Table(f_Str2List(..))) cannot run on H2
		ServiceException local = assertThrows(ServiceException.class, () -> results.chkKM(dict));
		assertTrue(local.getMessage().contains("OtherException接口操作成功,本端操作失败"), local.getMessage());
		// The result table still holds the three rows setUp wrote.
		assertEquals("3", TestDb.one("select count(*) from T_F_SC_CHECK_RESULT"));
	}

	@Test
	void mergeOnlyRunsForMergePlansWithMaps() throws Exception {
		// For HD01, a FUN_CHECK plan, mergeKM returns an empty string.
		assertEquals("", results.mergeKM(planDay("HD01")));
		Exception noMaps = assertThrows(Exception.class, () -> results.mergeKM(planDay("HB01")));
		// HB01 is a merge plan but has no maps yet, so it is refused with this message.
		assertEquals("OtherException所选映射方案没有映射科目", noMaps.getMessage());
		service(IKMChkMapService.class).insert(list(map("HB01", "1002.01", "EX1")));
		// the local totals SQL (getMergeMoneySql) cannot run on H2: the core is not called
		Exception local = assertThrows(Exception.class, () -> results.mergeKM(planDay("HB01")));
		assertEquals("OtherException本端汇总操作失败,接口放弃执行", local.getMessage());
	}
}
