/*
 * Runs the reconciliation service for one portfolio and day and reads the outcome from the
 * BenRecordLogger journal, not from the return value. setUp fills the local database so the new
 * side (T_R_FR_ASTSTAT, T_F_BM_BAL, T_D_AI_STOCK) and the imported old side (T_D_OD_GZ, and
 * T_D_OD_YE split by config code) agree for all three checks. Each test then alters one side or
 * adds ignore rows, and passes its own operation code so other runs' journal entries are filtered
 * out.
 */
package com.brabelor.elecreco.zwhd.vb;

import com.brabelor.TestDb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabelor.elecreco.zwhd.vb.service.IVBCheckService;
import com.brabelor.framework.api.busoperservice.BenRecordLogger;
import com.brabelor.framework.api.service.DataProcServiceFactroy;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Old-versus-new reconciliation (valuation GZB, balances YEB, opening balances QCS) on H2. */
class VBCheckServiceTest {
	/**
	 * Portfolio that both the setUp rows and every request use.
	 */
	private static final String PORT = "P00001";

	@BeforeEach
	void setUp() throws Exception {
		TestDb.fresh();
		TestDb.run("insert into T_P_AB_PORT (C_PORT_CODE, C_PORT_NAME) values ('P00001', '组合一')",
				"insert into MD_KM_MAP (C_IDEN, FACCTCODE, FYEAR, FJJDM, C_KM_CODE) values ('1', '1002', 2024, 'P00001', '1002')",
				// valuation: net asset value on both sides
				"insert into T_R_FR_ASTSTAT (C_PORT_CODE, D_ASTSTAT, C_KEY_CODE, N_PORT_COST, N_PORT_MV) values ('P00001', date'2024-03-15', 'ZCJZ', 1000, 1200)",
				"insert into T_D_OD_GZ (FFDATE, D_DATE, C_PATH, A0, N_ORIT_COST, N_ORIT_MV, C_CFG_CODE) values (date'2024-03-15', date'2024-03-15', 'GZP00001.DBF', '701基金资产净值：', '1000', '1200', 'GZB')",
				// balances of the day
				"insert into T_D_AI_STOCK (C_PORT_CODE, D_STOCK, C_KM_CODE) values ('P00001', date'2024-03-15', '1002')",
				"insert into T_F_BM_BAL (C_PORT_CODE, D_BAL, C_KM_CODE, C_KM_NAME, N_A_BAL, N_M_BAL, N_PM_BAL) values ('P00001', date'2024-03-15', '1002', '银行存款', 0, 500, 500)",
				"insert into T_D_OD_YE (FACCTCODE, FACCTNAME, FAENDBAL, FENDBAL, FBENDBAL, C_PATH, D_DATE, C_CFG_CODE) values ('1002', '银行存款', 0, 500, 500, 'YEP00001.DBF', date'2024-03-15', 'YE')",
				// opening balances: year-open stock at the end of the month before
				"insert into T_D_AI_STOCK (C_PORT_CODE, C_YEAR_MONTH, D_STOCK, C_KM_CODE, C_KM_NAME, N_AMOUNT, N_ORIG_MONEY, N_PORT_MONEY) values ('P00001', '202400', date'2024-02-29', '1002', '银行存款', 0, 300, 300)",
				"insert into T_D_OD_YE (FACCTCODE, FACCTNAME, FASTARTBAL, FSTARTBAL, FBSTARTBAL, C_PATH, D_DATE, C_CFG_CODE) values ('1002', '银行存款', 0, 300, 300, 'QCP00001.DBF', date'2024-03-15', 'QCS')");
	}

	/**
	 * Turns on all three checks with flag "1", requires an empty return, then keeps only the
	 * journal entries carrying this operation code.
	 */
	private static List<BenRecordLogger.Entry> check(String code) {
		IVBCheckService service = (IVBCheckService) DataProcServiceFactroy.getInstance().createService(IVBCheckService.class);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("C_PORT_CODE", PORT);
		map.put("D_DATE", "2024-03-15");
		map.put("C_OPER_CODE", code);
		map.put("ckGZB", "1");
		map.put("ckYEB", "1");
		map.put("ckQCS", "1");
		// An empty string is how doBusOper reports no error; per-check results exist only in the
		// journal.
		assertEquals("", service.doBusOper(map));
		return BenRecordLogger.journal().stream().filter(e -> code.equals(e.execProcCode)).collect(Collectors.toList());
	}

	/**
	 * Drops the "Run" entries that open each check, leaving one "operName:state" per finished
	 * check in journal order.
	 */
	private static String ends(List<BenRecordLogger.Entry> records) {
		return records.stream().filter(e -> !"Run".equals(e.state)).map(e -> e.operName + ":" + e.state)
				.collect(Collectors.joining(","));
	}

	@Test
	void matchingSidesEndInSuccess() throws Exception {
		// last year's map sends the old subject to another new one
		TestDb.run("insert into MD_KM_MAP (C_IDEN, FACCTCODE, FYEAR, FJJDM, C_KM_CODE) values ('0', '1002', 2023, 'P00001', '1003')");
		// The 2023 row sending 1002 to 1003 does not spoil the match, so the year 2024 map is the
		// one applied.
		assertEquals("估值表:Success,余额表:Success,期初数:Success", ends(check("vbOk")));
	}

	@Test
	void differencesEndInFailWithTheRows() throws Exception {
		TestDb.run("update T_D_OD_GZ set N_ORIT_MV = '1100'", "update T_D_OD_YE set FENDBAL = 450 where C_CFG_CODE = 'YE'",
				"update T_D_AI_STOCK set N_ORIG_MONEY = 200 where C_YEAR_MONTH = '202400'");
		// Valuation market value is 1200 new against 1100 old, balance 500 against 450, and
		// opening money 200 against 300.
		List<BenRecordLogger.Entry> records = check("vbDiff");
		assertEquals("估值表:Fail,余额表:Fail,期初数:Fail", ends(records));
		BenRecordLogger.Entry yeb = records.stream().filter(e -> "余额表".equals(e.operName) && "Fail".equals(e.state)).findFirst().get();
		assertEquals("核对存在差异", yeb.mes);
		// 500 new minus 450 old gives the 50 recorded in the row detail as JSON.
		assertTrue(yeb.detail.contains("\"n_ORIG_MONEY_DIFF\":50"), yeb.detail);
	}

	@Test
	void ignoredPairsLeaveNoRowsAndMissingOldDataWarns() throws Exception {
		TestDb.run("update T_D_OD_YE set FENDBAL = 450 where C_CFG_CODE = 'YE'",
				"insert into T_D_KM_IGNORE (C_KM_CODE, FACCTCODE, C_YEAR, C_PORT_CODE) values ('1002', '1002', '2024', 'P00001')",
				"delete from T_D_OD_GZ");
		// The ignore row removes the only balance pair, so the 450-against-500 gap yields no rows;
		// with T_D_OD_GZ emptied, valuation has no old data.
		List<BenRecordLogger.Entry> records = check("vbIgnore");
		assertEquals("估值表:Warn,余额表:Warn,期初数:Warn", ends(records));
		// Each check writes a Run entry before its end entry, so index 1 is the valuation end and
		// index 3 the balance end.
		assertTrue(records.get(1).mes.startsWith("原系统[2024-03-15]日无估值表数据"), records.get(1).mes);
		assertEquals("当日无数据", records.get(3).mes);
	}
}
