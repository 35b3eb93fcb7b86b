/*
 * Tests organisation group maintenance, the source/target code details kept under a group, and the
 * links between business items and portfolios. Groups and details are built by small helpers and
 * written through services the factory creates; results are checked through the services' own
 * queries and by plain SQL.
 */
package com.brabelor.elecreco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brabelor.TestDb;
import com.brabelor.elecreco.oraclezz.zdorg.pojo.ZdOrg;
import com.brabelor.elecreco.oraclezz.zdorg.service.IZdOrgService;
import com.brabelor.elecreco.oraclezz.zdorg.service.impl.ZdOrgService;
import com.brabelor.elecreco.oraclezz.zhzd.pojo.Zhzd;
import com.brabelor.elecreco.oraclezz.zhzd.service.IZhzdService;
import com.brabelor.elecreco.oraclezz.zzywgl.pojo.Zzywgl;
import com.brabelor.elecreco.oraclezz.zzywgl.pojo.ZzywToView;
import com.brabelor.elecreco.oraclezz.zzywgl.service.IZzywglService;
import com.brabelor.elecreco.oraclezz.zzywgl.service.impl.ZzywglService;
import com.brabelor.framework.api.common.co.BasePojo;
import com.brabelor.framework.api.common.co.PageInation;
import com.brabelor.framework.api.exception.ErrorMessageException;
import com.brabelor.framework.api.service.HttpServiceFactory;
import com.brabelor.framework.api.servlet.pojo.QueryRes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Organisation groups, their source/target code details and portfolio-to-item links. */
class OrgServicesTest {

	@BeforeEach
	void setUp() {
		// Each test gets a new in-memory database, so codes inserted by one test never clash with
		// another's.
		TestDb.fresh();
	}

	private static Object service(Class<?> iface) {
		return HttpServiceFactory.getInstance().createService(iface);
	}

	private static ZdOrg group(String code, String parent, String scene) {
		ZdOrg g = new ZdOrg();
		g.setC_GROUP_CODE(code);
		g.setC_GROUP_CODE_P(parent);
		g.setC_GROUP_NAME("组" + code);
		g.setC_DV_SCENE(scene);
		return g;
	}

	private static Zhzd detail(String group, String s, String t) {
		Zhzd d = new Zhzd();
		d.setC_GROUP_CODE(group);
		d.setC_S_CODE(s);
		d.setC_T_CODE(t);
		return d;
	}

	@Test
	void groupsAndTheirCodeDetailsAreMaintainedAndValidated() throws Exception {
		IZdOrgService groups = (IZdOrgService) service(IZdOrgService.class);
		// No group exists yet, so there is no root and the check answers "0"; after G1 is added
		// under "[root]" it answers "1".
		assertEquals("0", ((ZdOrgService) groups).checkHasRootNode());
		groups.insert(new ArrayList<BasePojo>(Arrays.asList(group("G1", "[root]", "SC1"), group("G2", "G1", "SC1"))));
		assertEquals("1", ((ZdOrgService) groups).checkHasRootNode());
		// G2 already exists; inserting the same code again fails even with a different scene.
		assertThrows(ErrorMessageException.class, () -> groups.insert(new ArrayList<BasePojo>(Arrays.asList(group("G2", "G1", "SC2")))));

		IZhzdService details = (IZhzdService) service(IZhzdService.class);
		details.insert(new ArrayList<BasePojo>(Arrays.asList(detail("G2", "S1", "T1"), detail("G2", "S2", "T2"))));
		HashMap<String, Object> query = new HashMap<String, Object>();
		query.put("dataClass", Zhzd.class.getName());
		QueryRes res = details.queryByCondition(query);
		assertEquals("G2:S1:T1,G2:S2:T2", res.getDataList().stream().map(p -> (Zhzd) p)
				.map(d -> d.getC_GROUP_CODE() + ":" + d.getC_S_CODE() + ":" + d.getC_T_CODE()).collect(Collectors.joining(",")));
		// G1 holds no code details yet is returned for scene SC1, so the lookup lists the scene's
		// groups; sorting removes any dependence on row order.
		assertEquals("G1,G2", details.getSwitchTypesByCode("SC1").stream().map(Zhzd::getC_GROUP_CODE).sorted()
				.collect(Collectors.joining(",")));
		// Validation yields the empty string when nothing clashes: S1 reused with the new target
		// T9 passes, while the stored pair S2/T2 is named in the message.
		assertEquals("", details.datasValidate(Arrays.asList(detail("G2", "S1", "T9"))));
		assertEquals("源代码/目标代码已存在：S2/T2", details.datasValidate(Arrays.asList(detail("G2", "S1", "T9"), detail("G2", "S2", "T2"))));
	}

	@Test
	void portfolioItemLinksAreListedWithNamesAndDeletedByEitherCode() throws Exception {
		// P2 has no portfolio row and I2 sits under I1; the link for P2 is still stored, as the
		// later delete by port code shows.
		TestDb.run("insert into T_P_AB_PORT (C_PORT_CODE, C_PORT_NAME) values ('P1', '组合一')",
				"insert into T_S_DVA_ITEM values ('I1', '[root]', '项目一')", "insert into T_S_DVA_ITEM values ('I2', 'I1', '项目二')");
		IZzywglService links = (IZzywglService) service(IZzywglService.class);
		links.setMenuId("zzywgl");
		List<BasePojo> rows = new ArrayList<BasePojo>();
		for (String[] r : new String[][] { { "I1", "P1" }, { "I2", "P1" }, { "I2", "P2" } }) {
			Zzywgl link = new Zzywgl();
			link.setC_DVA_ITEM_CODE(r[0]);
			link.setC_PORT_CODE(r[1]);
			rows.add(link);
		}
		links.insert(rows);

		HashMap<String, Object> query = new HashMap<String, Object>();
		query.put("dataClass", ZzywToView.class.getName());
		// Without C_PORT_CODE the query returns nothing, even though three links exist.
		assertEquals(0, links.queryByCondition(query, new PageInation(1, 10)).getDataList().size());
		query.put("C_PORT_CODE", "P1");
		PageInation page = new PageInation(1, 10);
		QueryRes res = links.queryByCondition(query, page);
		assertEquals("I1:项目一:组合一,I2:项目二:组合一", res.getDataList().stream().map(p -> (ZzywToView) p)
				.map(v -> v.getC_DVA_ITEM_CODE() + ":" + v.getC_DVA_ITEM_NAME() + ":" + v.getC_PORT_NAME()).collect(Collectors.joining(",")));
		// The query also fills the page's record count, here the two links of P1.
		assertEquals(2, page.getRecordCount());

		((ZzywglService) links).deleteByPortCode("P1");
		// Only the P1 links are gone; I2 stays through its link to P2.
		assertEquals("I2", TestDb.one("select listagg(C_DVA_ITEM_CODE, ',') from T_V_BI_PORT_REAL"));
		((ZzywglService) links).deleteByDvaItemCode("I2");
		// Deleting by item code removes the remaining link regardless of portfolio.
		assertEquals("0", TestDb.one("select count(*) from T_V_BI_PORT_REAL"));
	}
}
