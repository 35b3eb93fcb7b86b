/*
 * Runs the pool-versus-children check service on a fresh database holding a pool and two child
 * portfolios, and asserts the rows it returns for each check type and model. Each check goes
 * through one query helper and is rendered by a compact string helper, so whole trees of rows are
 * compared at once; the trade test and the port listing read fields directly.
 */
package com.brabelor.elecreco.zfdz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brabelor.TestDb;
import com.brabelor.elecreco.zwhd.zfdz.service.IZfdzService;
import com.brabelor.framework.api.common.co.BasePojo;
import com.brabelor.framework.api.service.HttpServiceFactory;
import com.brabelor.framework.api.service.ServiceException;
import com.brabelor.framework.api.servlet.pojo.QueryRes;

import elecreco.zwhd.zfdz.pojo.Zfdz;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Parent-versus-children checks of a pool (总分对账) on H2: balances, movements, valuation, trades. */
class ZfdzServiceTest {
	private IZfdzService service;

	@BeforeEach
	void setUp() throws Exception {
		TestDb.fresh();
		service = (IZfdzService) HttpServiceFactory.getInstance().createService(IZfdzService.class);
		// POOL has no parent while P1 and P2 are UNIT_LAYER children of it, all three share PLAN1,
		// and subjects 1002 and 1002.01 are named so the tree above 1002.01.01 can be built.
		TestDb.run("insert into T_P_AB_PORT values ('POOL', '资产池', null, 1, 'PS4', null, null)",
				"insert into T_P_AB_PORT values ('P1', '子一', 'POOL', 1, 'PS4', null, 'UNIT_LAYER')",
				"insert into T_P_AB_PORT values ('P2', '子二', 'POOL', 1, 'PS4', null, 'UNIT_LAYER')",
				"insert into T_E_EXEC_PLAN_RELA (C_PORT_CODE, C_PLAN_CODE) select C_PORT_CODE, 'PLAN1' from T_P_AB_PORT",
				"insert into T_F_SC_KM_RELA values ('4222', 'PLAN1', 1)",
				"insert into T_F_SC_KM (C_KM_CODE, C_KM_NAME, C_PLAN_CODE) values ('1002', '银行存款', 'PLAN1')",
				"insert into T_F_SC_KM (C_KM_CODE, C_KM_NAME, C_PLAN_CODE) values ('1002.01', '活期存款', 'PLAN1')",
				"insert into T_S_DAI_ITEM values ('D1', 1, null)");
		// Each portfolio gets the same balance, movement, valuation and trade rows with only the
		// money differing: POOL 1000 against children 600 + 300 = 900, so every check starts with
		// a difference of 100.
		for (String[] r : new String[][] { { "POOL", "1000" }, { "P1", "600" }, { "P2", "300" } }) {
			TestDb.run("insert into T_D_AI_STOCK (C_PORT_CODE, C_YEAR_MONTH, D_STOCK, C_KM_CODE, C_KM_NAME, C_DAI_CODE, N_PORT_MONEY,"
					+ " N_ORIG_MONEY, N_AMOUNT) values ('" + r[0] + "', '202403', date'2024-03-15', '1002.01.01', '工行', 'D1', " + r[1] + ", " + r[1] + ", 0)",
					"insert into T_D_AI_ACT_VAL (C_PORT_CODE, C_KM_CODE, C_DAI_CODE, N_WAY, N_PORT_MONEY, N_ORIG_MONEY, N_AMOUNT,"
					+ " N_CHECK_STATE, D_CHK_ACC, D_TRADE) values ('" + r[0] + "', '1002.01.01', 'D1', 1, " + r[1] + ", " + r[1] + ", 0, 1, date'2024-03-15', date'2024-03-15')",
					"insert into T_R_FR_ASTSTAT (C_PORT_CODE, D_ASTSTAT, C_KEY_CODE, C_KEY_NAME, C_KM_CODE, C_KM_NAME, N_AMOUNT, N_PORT_MV, C_NAV_TYPE)"
					+ " values ('" + r[0] + "', date'2024-03-15', 'GP', '股票', '1102.01.01.01', '浦发银行', 10, " + r[1] + ", 'DETAIL')",
					"insert into T_D_AC_TRADE values ('" + r[0] + "', '600000', '浦发银行', 'GPJY', 'GPJY_MR', 'PT', " + r[1] + ", " + r[1]
					+ ", 100, 0, 1, 2, date'2024-03-18', date'2024-03-15')");
		}
	}

	private List<BasePojo> check(String type, String model, boolean onlyDiff) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("dataClass", Zfdz.class.getName());
		map.put("DZ_TYPE", type);
		map.put("MODEL", model);
		map.put("C_POOL_CODE", "POOL");
		map.put("D_BUSI", "2024-03-15");
		// DATA_TYPE CY_DATA asks for the rows with a difference only.
		if (onlyDiff) {
			map.put("DATA_TYPE", "CY_DATA");
		}
		QueryRes res = service.queryByCondition(map);
		assertEquals("zfdz", res.getMenuId());
		return res.getDataList();
	}

	/** parent>code:own-children=difference/detail rows, integers. */
	private static String rows(List<BasePojo> list) {
		// intValue on a null figure throws, so every returned row must carry all three balance
		// figures; "-" marks a null detail list, unlike an empty one shown as 0.
		return list.stream().map(p -> (Zfdz) p).map(z -> z.getC_KM_CODE_P() + ">" + z.getC_KM_CODE() + ":" + z.getN_YE_ZZ().intValue() + "-"
				+ z.getN_YE_FZZJ().intValue() + "=" + z.getN_YE_CY().intValue() + "/"
				+ (z.getZfdzDetailList() == null ? "-" : z.getZfdzDetailList().size())).collect(Collectors.joining("; "));
	}

	@Test
	void balanceCheckRollsChildrenUpTheSubjectTreeInTheTotalModel() {
		// Total model: only the lowest row has its two children's detail rows, the rows above take
		// their 900 from the row below, and the top row has a null list. Detail model: every level
		// carries both children's rows.
		assertEquals("1002.01>1002.01.01:1000-900=100/2; 1002>1002.01:1000-900=100/0; >1002:1000-900=100/-",
				rows(check("DATA_YE", "MODEL_TOTAL", false)));
		assertEquals("1002.01>1002.01.01:1000-900=100/2; 1002>1002.01:1000-900=100/2; >1002:1000-900=100/2",
				rows(check("DATA_YE", "MODEL_DETAIL", false)));
	}

	@Test
	void movementAndValuationChecksKeepOnlyDifferencesWhenAsked() throws Exception {
		// Raising P2's movement to 400 makes 600 + 400 equal the pool's 1000; the copied rows add
		// net-asset key rows with the same values.
		TestDb.run("update T_D_AI_ACT_VAL set N_PORT_MONEY = 400 where C_PORT_CODE = 'P2'",
				"insert into T_R_FR_ASTSTAT (C_PORT_CODE, D_ASTSTAT, C_KEY_CODE, C_KEY_NAME, C_KM_CODE, N_PORT_MV, C_NAV_TYPE)"
				+ " select C_PORT_CODE, D_ASTSTAT, 'ZCJZ', '资产净值', 'ZCJZ', N_PORT_MV, 'TOTAL' from T_R_FR_ASTSTAT");
		assertEquals("1002.01>1002.01.01:1000-1000=0/2; 1002>1002.01:1000-1000=0/0; >1002:1000-1000=0/-",
				rows(check("DATA_FSE", "MODEL_TOTAL", false)));
		// With every difference zero, the diff-only query returns no rows.
		assertEquals("", rows(check("DATA_FSE", "MODEL_TOTAL", true)));
		assertEquals("1002.01>1002.01.01:1000-1000=0/2; 1002>1002.01:1000-1000=0/2; >1002:1000-1000=0/2",
				rows(check("DATA_FSE", "MODEL_DETAIL", false)));
		// valuation: subject rows and the net-asset key row (shown under its key name)
		assertEquals("1102.01.01>1102.01.01.01:1000-900=100/2; >资产净值:1000-900=100/2; 1102.01>1102.01.01:1000-900=100/2;"
				+ " 1102>1102.01:1000-900=100/2; >1102:1000-900=100/2", rows(check("DATA_GZB", "MODEL_DETAIL", true)));
		// Valuation is untouched by the movement change, so it still reads 1000 against 900; the
		// key row keeps its two detail rows in the total model too.
		assertEquals("1102.01.01>1102.01.01.01:1000-900=100/2; >资产净值:1000-900=100/2; 1102.01>1102.01.01:1000-900=100/0;"
				+ " 1102>1102.01:1000-900=100/0; >1102:1000-900=100/-", rows(check("DATA_GZB", "MODEL_TOTAL", false)));
		// a paid-in capital key row without an account code has no detail query of its own
		TestDb.run("insert into T_R_FR_ASTSTAT (C_PORT_CODE, D_ASTSTAT, C_KEY_CODE, C_KEY_NAME, N_PORT_MV, C_NAV_TYPE)"
				+ " values ('POOL', date'2024-03-15', 'SSZB', '实收资本', 500, 'TOTAL')");
		// The new key row exists only for POOL, so its children's total is 0 and it lists first
		// with a difference of 500 and no detail rows.
		assertEquals(">实收资本:500-0=500/-; 1102.01.01>1102.01.01.01:1000-900=100/2; >资产净值:1000-900=100/2; 1102.01>1102.01.01:1000-900=100/0;"
				+ " 1102>1102.01:1000-900=100/0; >1102:1000-900=100/-", rows(check("DATA_GZB", "MODEL_TOTAL", false)));
	}

	@Test
	void tradeCheckComparesEachTradeKindWithTheChildrenTrades() {
		List<BasePojo> rows = check("DATA_TRADE", "MODEL_TOTAL", false);
		Zfdz trade = (Zfdz) rows.get(0);
		assertEquals(1, rows.size());
		// Every portfolio has the same quantity 100 and the same fees, so the quantity difference
		// is 100 - 200 = -100 and the children's fee total is twice the pool's.
		assertEquals("600000:100:100:-100:6:3", trade.getC_SEC_CODE() + ":" + trade.getN_QSJE_CY().intValue() + ":"
				+ trade.getN_JYJE_CY().intValue() + ":" + trade.getN_JYSL_CY().intValue() + ":" + trade.getN_FZ_JYFY_TOTAL().intValue()
				+ ":" + trade.getN_ZZ_JYFY().intValue());
	}

	@Test
	void poolPortsListOpenOnesAndAQueryNeedsItsDataClass() throws Exception {
		// PS5 takes P2 out of the list; each entry's id joins code and name with a semicolon.
		TestDb.run("update T_P_AB_PORT set C_DV_PROD_STATE = 'PS5' where C_PORT_CODE = 'P2'");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("C_POOL_CODE", "POOL");
		assertEquals("P1;子一,POOL;资产池", service.queryPorts(map).getDataList().stream().map(BasePojo::getId).sorted()
				.collect(Collectors.joining(",")));
		map.put("DZ_TYPE", "DATA_YE");
		// Without dataClass in the map the query throws.
		assertThrows(ServiceException.class, () -> service.queryByCondition(map));
	}
}
