package com.brabelor.elecreco.zfdz;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brabelor.TestDb;
import com.brabelor.elecreco.zwhd.zfdz.service.IZfdzService;
import com.brabelor.framework.api.common.co.BasePojo;
import com.brabelor.framework.api.service.HttpServiceFactory;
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
		TestDb.run("insert into T_P_AB_PORT values ('POOL', '资产池', null, 1, 'PS4', null, null)",
				"insert into T_P_AB_PORT values ('P1', '子一', 'POOL', 1, 'PS4', null, 'UNIT_LAYER')",
				"insert into T_P_AB_PORT values ('P2', '子二', 'POOL', 1, 'PS4', null, 'UNIT_LAYER')",
				"insert into T_E_EXEC_PLAN_RELA (C_PORT_CODE, C_PLAN_CODE) values ('POOL', 'PLAN1')",
				"insert into T_F_SC_KM_RELA values ('422', 'PLAN1', 1)",
				"insert into T_F_SC_KM (C_KM_CODE, C_KM_NAME, C_PLAN_CODE) values ('1002', '银行存款', 'PLAN1')",
				"insert into T_F_SC_KM (C_KM_CODE, C_KM_NAME, C_PLAN_CODE) values ('1002.01', '活期存款', 'PLAN1')",
				"insert into T_S_DAI_ITEM values ('D1', 1, null)");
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
		if (onlyDiff) {
			map.put("DATA_TYPE", "CY_DATA");
		}
		QueryRes res = service.queryByCondition(map);
		assertEquals("zfdz", res.getMenuId());
		return res.getDataList();
	}

	private static String rows(List<BasePojo> list) {
		return list.stream().map(p -> (Zfdz) p).map(z -> z.getC_KM_CODE_P() + ">" + z.getC_KM_CODE() + ":" + z.getN_YE_ZZ() + "-"
				+ z.getN_YE_FZZJ() + "=" + z.getN_YE_CY() + "/" + (z.getZfdzDetailList() == null ? "-" : z.getZfdzDetailList().size())
				+ " " + z.getC_SEC_CODE() + ":" + z.getN_ZZ_QSJE() + "-" + z.getN_FZ_QSJE_TOTAL() + "=" + z.getN_QSJE_CY())
				.collect(Collectors.joining("; "));
	}

	@Test
	void explore() {
		for (String type : new String[] { "DATA_YE", "DATA_FSE", "DATA_GZB", "DATA_TRADE" }) {
			for (String model : new String[] { "MODEL_TOTAL", "MODEL_DETAIL" }) {
				System.out.println("ZF " + type + " " + model + ": " + rows(check(type, model, false)));
			}
		}
		System.out.println("ZF CY: " + rows(check("DATA_YE", "MODEL_TOTAL", true)));
	}
}
