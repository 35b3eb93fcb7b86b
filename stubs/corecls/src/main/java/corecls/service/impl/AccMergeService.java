// Stand-in for the remote core-clearing system's AccMerge interface: books the pushed internal totals
// of each external subject of a product on a day into the core's ledger (CoreLedger); a missing total
// is booked as zero.
package corecls.service.impl;

import com.brabelor.framework.api.common.co.BasePojo;

import corecls.pojo.CoreClsResObj;
import corecls.service.IAccMergeService;

import java.math.BigDecimal;
import java.util.List;

import kmchkres.pojo.KmChkRes;

public class AccMergeService implements IAccMergeService {

	public CoreClsResObj push(List<BasePojo> kmMergeList) {
		for (BasePojo pojo : kmMergeList) {
			KmChkRes res = (KmChkRes) pojo;
			CoreLedger.post(res.getC_PORT_CODE(), res.getD_CHECK(), res.getC_KM_CODE_EX(), new BigDecimal[] {
					CoreLedger.orZero(res.getN_MONEY_IN()), CoreLedger.orZero(res.getN_DEBIT_IN()), CoreLedger.orZero(res.getN_CREDIT_IN()) });
		}
		CoreClsResObj result = new CoreClsResObj();
		result.setClsCode("AccMerge");
		result.setFunType("PUSH");
		result.setOpenStatus("OPEN");
		result.setResType("callClsSuccess");
		result.setDataList(kmMergeList);
		return result;
	}
}
