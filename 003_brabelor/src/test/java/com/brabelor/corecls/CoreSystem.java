// Stand-in for the remote core-clearing system (its AccChek and AccMerge interfaces), reached
// through the platform registry (src/test/resources/META-INF/services): the core's ledger is a map
// of external subject code -> balance, debit, credit that a test fills; AccChek answers each asked
// subject from it (zero for an unknown one), AccMerge takes the pushed totals into it.
package com.brabelor.corecls;

import com.brabelor.framework.api.common.co.BasePojo;

import corecls.pojo.CoreClsResObj;
import corecls.pojo.KmChkCore;
import corecls.service.IAccChekService;
import corecls.service.IAccMergeService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kmchkres.pojo.KmChkRes;

public final class CoreSystem {
	/** External subject code -> {balance, debit, credit}. */
	public static final Map<String, BigDecimal[]> LEDGER = new LinkedHashMap<String, BigDecimal[]>();
	/** Subject codes asked by the last AccChek call. */
	public static final List<String> ASKED = new ArrayList<String>();

	private CoreSystem() {
	}

	private static CoreClsResObj result(String code, String funType, List<BasePojo> data) {
		CoreClsResObj res = new CoreClsResObj();
		res.setClsCode(code);
		res.setFunType(funType);
		res.setOpenStatus("OPEN");
		res.setResType("callClsSuccess");
		res.setDataList(data);
		return res;
	}

	public static class AccChek implements IAccChekService {
		public CoreClsResObj pull(List<BasePojo> productList, List<BasePojo> kmList) {
			ASKED.clear();
			List<BasePojo> data = new ArrayList<BasePojo>();
			for (BasePojo pojo : kmList) {
				KmChkCore km = (KmChkCore) pojo;
				ASKED.add(km.getC_KM_CODE());
				BigDecimal[] book = LEDGER.getOrDefault(km.getC_KM_CODE(),
						new BigDecimal[] { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO });
				KmChkRes res = new KmChkRes();
				res.setC_KM_CODE_EX(km.getC_KM_CODE());
				res.setD_CHECK(km.getD_CHECK());
				res.setN_MONEY_EX(book[0]);
				res.setN_DEBIT_EX(book[1]);
				res.setN_CREDIT_EX(book[2]);
				data.add(res);
			}
			return result("AccChek", "PULL", data);
		}
	}

	public static class AccMerge implements IAccMergeService {
		public CoreClsResObj push(List<BasePojo> kmMergeList) {
			for (BasePojo pojo : kmMergeList) {
				KmChkRes res = (KmChkRes) pojo;
				LEDGER.put(res.getC_KM_CODE_EX(), new BigDecimal[] { res.getN_MONEY_IN(), res.getN_DEBIT_IN(), res.getN_CREDIT_IN() });
			}
			return result("AccMerge", "PUSH", kmMergeList);
		}
	}
}
