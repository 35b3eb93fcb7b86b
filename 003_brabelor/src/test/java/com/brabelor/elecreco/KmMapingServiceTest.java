/*
 * Exercises the old-to-new subject map service against a fresh database: it lists a portfolio's
 * old subjects, inserts a map row, reads it back with filled-in attributes, then updates and
 * deletes it.
 */
package com.brabelor.elecreco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brabelor.TestDb;
import com.brabelor.elecreco.kmmaping.pojo.KmMaping;
import com.brabelor.elecreco.kmmaping.service.IKmMapingService;
import com.brabelor.framework.api.common.co.BasePojo;
import com.brabelor.framework.api.exception.ErrorMessageException;
import com.brabelor.framework.api.service.HttpServiceFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Old-to-new subject map (MD_KM_MAP) maintenance and the old subjects of a set. */
class KmMapingServiceTest {

	@Test
	void mapsTakeThePortfolioPlanAndTheNewSubjectsAttributes() throws Exception {
		TestDb.fresh();
		// Ties P1 to PLAN1, gives the new subject 1002.01 the direction JD_J under that plan, and
		// stores old subject 100201 for 2024 and P1.
		TestDb.run("insert into T_E_EXEC_PLAN_RELA (C_PORT_CODE, C_PLAN_CODE) values ('P1', 'PLAN1')",
				"insert into T_F_SC_KM (C_KM_CODE, C_KM_NAME, C_PLAN_CODE, C_DV_JD_WAY) values ('1002.01', '活期存款', 'PLAN1', 'JD_J')",
				"insert into T_D_OD_KM values (2024, 'P1', '001', '100201', '活期存款', '资产')");
		IKmMapingService service = (IKmMapingService) HttpServiceFactory.getInstance().createService(IKmMapingService.class);
		HashMap<String, Object> old = new HashMap<String, Object>();
		old.put("YEAR", "2024");
		old.put("PORT_CODE", "P1");
		assertEquals("100201", service.getOldKmCode(old).get(0).getfACCTCODE());

		KmMaping map = new KmMaping();
		map.setfACCTCODE("100201");
		map.setfYEAR(2024);
		map.setfJJDM("P1");
		map.setC_KM_CODE("1002.01");
		service.insert(new ArrayList<BasePojo>(Arrays.asList(map)));
		// The inserted row set neither plan nor direction, so both were looked up from P1's plan
		// and subject 1002.01's row.
		assertEquals("PLAN1:JD_J", TestDb.one("select C_PLAN_CODE || ':' || C_DV_JD_WAY from MD_KM_MAP"));

		HashMap<String, Object> query = new HashMap<String, Object>();
		query.put("dataClass", KmMaping.class.getName());
		// The year goes in as an integer here but as a string for getOldKmCode; the service
		// accepts both forms.
		query.put("YEAR", 2024);
		query.put("PORT_CODE", "P1");
		List<BasePojo> rows = service.queryByCondition(query).getDataList();
		KmMaping read = (KmMaping) rows.get(0);
		assertEquals("1002.01:JD_J", read.getC_KM_CODE() + ":" + read.getC_DV_JD_WAY());

		read.setfACCTNAME("银行存款");
		service.updateById(rows);
		assertEquals("银行存款", TestDb.one("select FACCTNAME from MD_KM_MAP"));
		service.deleteById(rows);
		assertEquals("0", TestDb.one("select count(*) from MD_KM_MAP"));
		// An empty list cannot be updated: the service throws instead of doing nothing.
		assertThrows(ErrorMessageException.class, () -> service.updateById(new ArrayList<BasePojo>()));
	}
}
