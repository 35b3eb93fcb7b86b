/*
 * Drives the import service against the H2 old system from OldSystem and checks what lands in
 * T_D_OD_GZ, T_D_OD_YE and T_D_OD_KM. Each request names portfolio, link mark, day and year, and
 * one flag per part to import. Outcomes are read from the BenRecordLogger journal filtered by
 * operation code. The tests cover a full import, repeat imports of the same day, a missing old
 * table and the V4.0 QDII source.
 */
package com.brabelor.elecreco.zwhd.vb;

import com.brabelor.TestDb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brabelor.elecreco.zwhd.vb.service.IVBReadDataService;
import com.brabelor.framework.api.busoperservice.BenRecordLogger;
import com.brabelor.framework.api.service.HttpServiceFactory;
import com.brabelor.framework.api.service.ServiceException;

import java.util.HashMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Import of valuation table, balances, opening balances and subjects from the old V2.5 system. */
class VBReadDataServiceTest {

	@BeforeEach
	void setUp() throws Exception {
		TestDb.fresh();
		OldSystem.create();
	}

	/**
	 * Each flag given is stored as "1"; parts not named are absent from the map rather than set to
	 * another value.
	 */
	private static HashMap<String, Object> request(String code, String... flags) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("C_PORT_CODE", "P00001");
		map.put("dbMARK", "V2.5");
		map.put("C_OPER_CODE", code);
		map.put("D_DATE", "2024-03-15");
		map.put("YEAR", "2024");
		for (String f : flags) {
			map.put(f, "1");
		}
		return map;
	}

	private static IVBReadDataService service() {
		return (IVBReadDataService) HttpServiceFactory.getInstance().createService(IVBReadDataService.class);
	}

	@Test
	void importsTheDayOfTheOldSystem() throws Exception {
		// Empty string means the import reported no error; each part then ends Success in the
		// journal.
		assertEquals("", service().impData(request("imp1", "ckGZB", "ckYEB", "ckQCS", "ckKMB")));
		assertEquals("估值表:Success,余额表:Success,期初数:Success,科目表:Success", BenRecordLogger.journal().stream()
				.filter(e -> "imp1".equals(e.execProcCode) && !"Run".equals(e.state))
				.map(e -> e.operName + ":" + e.state).collect(Collectors.joining(",")));
		// valuation rows of the day, keyed by the file path
		assertEquals("2", TestDb.one("select count(*) from T_D_OD_GZ where C_PATH = 'GZP00001.DBF' and D_DATE = date'2024-03-15'"));
		assertEquals("1200", TestDb.one("select N_ORIT_MV from T_D_OD_GZ where A0 = '701基金资产净值：'"));
		// balances as of the 15th: last month's 1000 + 100 - 30; the parent sums its children
		assertEquals("1070", TestDb.one("select cast(FENDBAL as int) from T_D_OD_YE where C_CFG_CODE = 'YE' and FACCTCODE = '100201'"));
		assertEquals("1270", TestDb.one("select cast(FENDBAL as int) from T_D_OD_YE where C_CFG_CODE = 'YE' and FACCTCODE = '1002'"));
		// The work table TMPBALBAL is empty once the balance import has finished.
		assertEquals("0", TestDb.one("select count(*) from TMPBALBAL"));
		// opening balances: last month's closing balances
		assertEquals("1000/1000", TestDb.one("select cast(FSTARTBAL as int) || '/' || cast(FBSTARTBAL as int) from T_D_OD_YE where C_CFG_CODE = 'QCS' and FACCTCODE = '100201' and C_PATH = 'QCP00001.DBF'"));
		// subjects of the year's account set
		assertEquals("3", TestDb.one("select count(*) from T_D_OD_KM where FYEAR = 2024 and FSETID = 'P00001' and FSETCODE = '5'"));
	}

	@Test
	void aRepeatedImportReplacesTheDay() throws Exception {
		service().impData(request("imp2", "ckGZB", "ckYEB"));
		service().impData(request("imp3", "ckGZB", "ckYEB", "ckKMB"));
		// Two imports of the same day still leave 2 valuation rows and 3 balance rows, so the
		// second run replaced the first rather than adding to it.
		assertEquals("2", TestDb.one("select count(*) from T_D_OD_GZ"));
		assertEquals("3", TestDb.one("select count(*) from T_D_OD_YE where C_CFG_CODE = 'YE'"));
	}

	@Test
	void aMissingOldTableFailsTheImport() throws Exception {
		// Opens the old database by the name OldSystem stored, so the drop hits the same tables
		// the service reads.
		TestDb.runOn("jdbc:h2:mem:" + System.getProperty("dblink.V2.5.db"), "drop table A2024005LBalance");
		assertThrows(ServiceException.class, () -> service().impData(request("imp4", "ckQCS")));
		// reduce keeps the last matching entry, the final state of imp4.
		assertEquals("Fail", BenRecordLogger.journal().stream().filter(e -> "imp4".equals(e.execProcCode))
				.reduce((a, b) -> b).get().state);
	}

	@Test
	void importsAQdiiPortfolioFromTheV40System() throws Exception {
		// Builds the V4.0 database alongside V2.5; only dbMARK decides which one the import reads.
		OldSystem.createQdii();
		TestDb.run("insert into MD_KM_MAP (C_IDEN, FACCTCODE, FYEAR, FJJDM, C_KM_CODE) values ('M0', '1102', 2024, 'P00001', '1102_01')");
		HashMap<String, Object> map = request("imp5", "ckGZB", "ckKMB");
		map.put("dbMARK", "V4.0");
		service().impData(map);
		// Only the two set-7 rows arrive, tagged with the link mark in C_USER; the portfolio '8'
		// row is left out.
		assertEquals("2", TestDb.one("select count(*) from T_D_OD_GZ where C_PATH = 'GZP00001.DBF' and C_USER = 'V4.0'"));
		// Subjects come from the report's two set-7 codes, 1102 and 9001.
		assertEquals("2", TestDb.one("select count(*) from T_D_OD_KM where FSETID = 'P00001' and FSETCODE = '7'"));
		// the report's items the map lacks are mapped onto themselves
		assertEquals("9001", TestDb.one("select listagg(C_KM_CODE, ',') from MD_KM_MAP where C_IDEN <> 'M0'"));
	}
}
