/*
 * Tests the subject transfer service against a fresh local database and an old-system database
 * that OldSystem.create builds for each test. The first test reads account sets through a service
 * bound to the "V2.5" link and grabs the old subjects into local storage. It then maps one old
 * subject to a plan subject, removes the mapping, and checks the unmapped list after each step.
 * The second test writes ignore relations and reads them back by flag.
 */
package com.brabelor.elecreco.zwhd.vb;

import com.brabelor.TestDb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabelor.elecreco.zwhd.vb.pojo.CwHd;
import com.brabelor.elecreco.zwhd.vb.pojo.FSetInfo;
import com.brabelor.elecreco.zwhd.vb.pojo.NewKmb;
import com.brabelor.elecreco.zwhd.vb.pojo.OldKmb;
import com.brabelor.elecreco.zwhd.vb.service.IKmbTransferService;
import com.brabelor.elecreco.zwhd.vb.service.impl.KmbTransferService;
import com.brabelor.framework.api.service.HttpServiceFactory;
import com.brabelor.platform.support.dataservice.service.DbLinkDataService;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Subject transfer: sets and subjects of the old system, subject mapping and the ignore list. */
class KmbTransferServiceTest {
	/**
	 * The second test casts this to KmbTransferService to reach achieveKmIgnoreRelation, so it
	 * relies on the factory returning that class.
	 */
	private IKmbTransferService service;

	@BeforeEach
	void setUp() throws Exception {
		TestDb.fresh();
		OldSystem.create();
		TestDb.run("insert into T_E_EXEC_PLAN_RELA (C_PORT_CODE, C_PLAN_CODE) values ('P00001', 'PLAN1')",
				"insert into T_F_SC_KM (C_KM_CODE, C_KM_NAME, C_PLAN_CODE) values ('1002_01', '活期存款', 'PLAN1')",
				"insert into T_F_SC_KM (C_KM_CODE, C_KM_NAME, C_PLAN_CODE) values ('1002_02', '定期存款', 'PLAN2')");
		// The local rows tie portfolio P00001 to plan PLAN1, which has one subject; the PLAN2
		// subject lets the test check that only the plan's own subjects come back.
		service = (IKmbTransferService) HttpServiceFactory.getInstance().createService(IKmbTransferService.class);
	}

	/**
	 * Reduces old subjects to their account codes so whole lists can be compared in order.
	 */
	private static List<String> codes(List<OldKmb> list) {
		return list.stream().map(OldKmb::getfACCTCODE).collect(Collectors.toList());
	}

	@Test
	void grabbedSubjectsAreMappedAndUnmapped() {
		// Built directly on the V2.5 link, which reaches the H2 database that OldSystem.create
		// named through the dblink.V2.5.db property.
		KmbTransferService linked = new KmbTransferService(new DbLinkDataService().getLinkByDBMark("V2.5"));
		List<FSetInfo> sets = linked.checkKMBByPortCode("P00001", 2024);
		// Set code 5 from lsetlist comes back padded to three digits, the form the old table names
		// use, such as a005jjhzgzb.
		assertEquals("005", sets.get(0).getfSETCODE());
		// The old system has no A2023005laccount table, so 2023 yields no sets.
		assertTrue(linked.checkKMBByPortCode("P00001", 2023).isEmpty(), "no subject table of 2023");
		linked.grabOldKMData("P00001", 2024, sets, "V2.5", "2024-03-15");

		// All three rows of A2024005laccount are unmapped after the grab, ordered by code.
		assertEquals(Arrays.asList("1002", "100201", "100202"), codes(service.getUnMappedOldKmb("2024", "P00001")));
		List<NewKmb> planKm = service.getNewKmbByPlanCodes("P00001");
		assertEquals(1, planKm.size());
		assertEquals("1002_01", planKm.get(0).getC_KM_CODE());

		// Index 1 of the list above is 100201.
		OldKmb old = service.getUnMappedOldKmb("2024", "P00001").get(1);
		service.saveMappingKmb(Arrays.asList(old), planKm.get(0), "false", "false");
		assertEquals(Arrays.asList("1002", "100202"), codes(service.getUnMappedOldKmb("2024", "P00001")));

		// "1" reports success; after deletion, 100201 is unmapped again and the list is back to
		// three.
		assertEquals("1", service.delMappedKmb(Arrays.asList(old), planKm.get(0), "false", "false"));
		assertEquals(3, service.getUnMappedOldKmb("2024", "P00001").size());
	}

	@Test
	void ignoreRelationsSpreadToTheMappedPortsAndClear() throws Exception {
		// Old subject 1002 of 2024 is mapped under two portfolios; the relation added for P00001
		// is expected back for both ports.
		TestDb.run("insert into MD_KM_MAP (C_IDEN, FACCTCODE, FYEAR, FJJDM) values ('1', '1002', 2024, 'P00001')",
				"insert into MD_KM_MAP (C_IDEN, FACCTCODE, FYEAR, FJJDM) values ('2', '1002', 2024, 'P00002')");
		CwHd pair = new CwHd();
		pair.setC_KM_CODE("1002_01");
		pair.setC_KM_CODE2("100201");
		pair.setC_PORT_CODE("P00001");
		assertEquals("1", service.addKmIgnoreRelation("2024", "0", Arrays.asList(pair), "true", "false"));
		// Flag "0" lists the relations just added, and flag "1" finds none of them.
		List<CwHd> ignored = ((KmbTransferService) service).achieveKmIgnoreRelation("2024", "0");
		assertEquals(Arrays.asList("P00001", "P00002"), ignored.stream().map(CwHd::getC_PORT_CODE).collect(Collectors.toList()));
		assertTrue(((KmbTransferService) service).achieveKmIgnoreRelation("2024", "1").isEmpty());

		assertEquals("1", service.removeKmIgnoreRelation("2024", "0", "false", "false"));
		assertTrue(((KmbTransferService) service).achieveKmIgnoreRelation("2024", "0").isEmpty());
	}
}
