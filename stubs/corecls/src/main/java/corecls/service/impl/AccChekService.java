// Stand-in for the remote core-clearing system's AccChek interface: answers each asked subject of the
// product on its check date from the core's ledger (CoreLedger).
package corecls.service.impl;

import com.brabelor.framework.api.common.co.BasePojo;

import corecls.pojo.CoreClsResObj;
import corecls.pojo.KmChkCore;
import corecls.service.IAccChekService;

import dataservice.comm.pojo.Product;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kmchkres.pojo.KmChkRes;

public class AccChekService implements IAccChekService {

	public CoreClsResObj pull(List<BasePojo> productList, List<BasePojo> kmList) {
		String product = ((Product) productList.get(0)).getC_PD_CODE();
		List<BasePojo> data = new ArrayList<BasePojo>();
		for (BasePojo pojo : kmList) {
			KmChkCore km = (KmChkCore) pojo;
			BigDecimal[] book = CoreLedger.book(product, km.getD_CHECK(), km.getC_KM_CODE());
			KmChkRes res = new KmChkRes();
			res.setC_PORT_CODE(product);
			res.setD_CHECK(km.getD_CHECK());
			res.setC_KM_CODE_EX(km.getC_KM_CODE());
			res.setN_MONEY_EX(book[0]);
			res.setN_DEBIT_EX(book[1]);
			res.setN_CREDIT_EX(book[2]);
			data.add(res);
		}
		CoreClsResObj result = new CoreClsResObj();
		result.setClsCode("AccChek");
		result.setFunType("PULL");
		result.setOpenStatus("OPEN");
		result.setResType("callClsSuccess");
		result.setDataList(data);
		return result;
	}
}
