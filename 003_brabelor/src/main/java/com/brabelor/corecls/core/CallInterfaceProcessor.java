/*
 * Pushes product, account and yield data to external core interfaces through HttpServiceFactory
 * services, but first checks a per-product switch for each interface. procedureProductService
 * picks which product interfaces to call from the first product's status code and funcType, and
 * gathers their results into the caller's CoreClsCallRes. The exe*IF methods that check a switch
 * call getProductSwitchState or getWanYieldSwitchState, which call getSwitchState. When the switch
 * is not "1", they return a locally built CoreClsResObj marked CLOSE and callClsSuccess instead of
 * calling the service.
 */
package com.brabelor.corecls.core;

import com.brabelor.framework.api.common.co.BasePojo;
import com.brabelor.framework.api.logger.LogManager;
import com.brabelor.framework.api.logger.Logger;
import com.brabelor.framework.api.service.HttpServiceFactory;

import corecls.pojo.CoreClsCallRes;
import corecls.pojo.CoreClsResObj;
import corecls.pojo.ParamObj;
import corecls.service.IAccChekService;
import corecls.service.IAccMergeService;
import corecls.service.IProductInfoQueryService;
import corecls.service.IProductInfoSetService;
import corecls.service.IProductSellDetailQueryService;
import corecls.service.IProductWanYield;

import dataservice.comm.pojo.PdWfsy;
import dataservice.comm.pojo.Product;
import dataservice.service.IPdCoreService;

import java.util.ArrayList;
import java.util.List;

public class CallInterfaceProcessor {
	private Logger logger = LogManager.getLogger(CallInterfaceProcessor.class);
	/**
	 * 执行产品服务类接口
	 * @param pojoList
	 */
	public void procedureProductService(CoreClsCallRes coreClsCallRes,List<Product> pojoList,String funcType){
		List<CoreClsResObj> coreClsResObjs = new ArrayList<CoreClsResObj>();
		CoreClsResObj coreClsResObj = new CoreClsResObj();
		// A null or empty list returns without touching coreClsCallRes, so its result list keeps
		// whatever it held before.
		if(pojoList!=null && !pojoList.isEmpty()){
			// Only the first product's status is read, so the whole list is routed by that one
			// product.
			String proStatus = pojoList.get(0).getC_DV_PROD_STATE();
			/*拟发行--------->调用产品信息维护接口*/
			if("PS3".equals(proStatus)){
				coreClsResObj = exeProInfoSetIF(pojoList,funcType);
				coreClsResObjs.add(coreClsResObj);
				/*已发行、已成立、已结束的状态修改--------->调用产品信息维护接口及产品信息查询接口*/
			}else if("PS4".equals(proStatus)||"PS5".equals(proStatus)||"PS6".equals(proStatus)){
				/*修改的情况*/
				if("PS4".equals(proStatus) && "UPDATE".equals(funcType)){
					coreClsResObj = exeProInfoSetIF(pojoList,funcType);
					coreClsResObjs.add(coreClsResObj);
				}else{
					coreClsResObj = exeProInfoQueryIF(pojoList);
					coreClsResObjs.add(coreClsResObj);
					/*查询成功且状态为PS4或PS6时：调用产品销售明细查询接口*/
					if(coreClsResObj.getResType().equals("callClsSuccess")&&("PS4".equals(proStatus)||"PS6".equals(proStatus))){
						coreClsResObj = exeProSellDetailQueryIF(pojoList);
						coreClsResObjs.add(coreClsResObj);
					}
				}
			}else if("PS2".equals(proStatus)){
				coreClsResObj = exeProInfoSetIF(pojoList,funcType);
				coreClsResObjs.add(coreClsResObj);
			}
			// Reached for any non-empty list, so a status matching none of the branches stores an
			// empty result list.
			coreClsCallRes.setResList(coreClsResObjs);
		}
	}
	/**
	 * 产品销售明细查询
	 * @param pojoList
	 */
	private CoreClsResObj exeProSellDetailQueryIF(List<Product> pojoList) {
		CoreClsResObj coreClsResObj = null;
		String c_core_code = "PD_SELLDETAILQUERY";
		String switchState = getProductSwitchState(pojoList, c_core_code);
		/*接口是否开启，1：开启；0：未使用*/
		if("1".equals(switchState)){
			// A fresh service proxy is created on each call; the Product list is widened to
			// BasePojo before pull.
			IProductSellDetailQueryService service = (IProductSellDetailQueryService)HttpServiceFactory.getInstance().createService(IProductSellDetailQueryService.class);
			coreClsResObj = service.pull(getToCommonPojoList(pojoList));
		}else{
			coreClsResObj = new CoreClsResObj();
			coreClsResObj.setClsCode("SP0006");
			coreClsResObj.setFunType("PULL");
			coreClsResObj.setOpenStatus("CLOSE");
			coreClsResObj.setResType("callClsSuccess");
		}
		return coreClsResObj;
	}
	/**
	 * 产品信息查询
	 * @param pojoList
	 * @return
	 */
	private CoreClsResObj exeProInfoQueryIF(List<Product> pojoList) {
		CoreClsResObj coreClsResObj = null;
		String c_core_code = "PD_INFOQUERY";
		String switchState = getProductSwitchState(pojoList, c_core_code);
		/*接口是否开启，1：开启；0：未使用*/
		if("1".equals(switchState)){
			IProductInfoQueryService service = (IProductInfoQueryService)HttpServiceFactory.getInstance().createService(IProductInfoQueryService.class);
			coreClsResObj = service.pull(getToCommonPojoList(pojoList));
		}else{
			coreClsResObj = new CoreClsResObj();
			coreClsResObj.setClsCode("SP0003");
			coreClsResObj.setFunType("PULL");
			coreClsResObj.setOpenStatus("CLOSE");
			coreClsResObj.setResType("callClsSuccess");
		}
		return coreClsResObj;
	}

	/**
	 * 执行(确认/收回/修改)产品信息维护
	 * @param pojoList
	 * @param funcType
	 */
	private CoreClsResObj exeProInfoSetIF(List<Product> pojoList,String funcType){
		CoreClsResObj coreClsResObj = null;
		String c_core_code = "PD_INFOSET";
		String switchState = getProductSwitchState(pojoList, c_core_code);
		/*接口是否开启，1：开启；0：未使用*/
		if("1".equals(switchState)){
			ParamObj po = new ParamObj();
			// CONFIRM maps to 1, UPDATE to 2 and RECALL to 3; any other funcType leaves
			// setFuncType uncalled on the ParamObj.
			if("CONFIRM".equals(funcType)){
				po.setFuncType(1);/*新增*/
			}else if("RECALL".equals(funcType)){
				po.setFuncType(3);/*删除*/
			}else if("UPDATE".equals(funcType)){
				po.setFuncType(2);/*修改*/
			}
			IProductInfoSetService service = (IProductInfoSetService)HttpServiceFactory.getInstance().createService(IProductInfoSetService.class);
			// initParam is called before push so that the service has the operation type when it
			// sends the list.
			service.initParam(po);
			coreClsResObj = service.push(getToCommonPojoList(pojoList));
		}else{
			coreClsResObj = new CoreClsResObj();
			coreClsResObj.setClsCode("SP0001");
			coreClsResObj.setFunType("PUSH");
			coreClsResObj.setOpenStatus("CLOSE");
			// String.valueOf records a null funcType as the text "null" rather than failing.
			coreClsResObj.setDesc(String.valueOf(funcType));
			coreClsResObj.setResType("callClsSuccess");
		}
		return coreClsResObj;
	}


	/**
	 * 调用核算向估值传输科目余额
	 * @param pojoList
	 * @param sendPojoList
	 */
	public CoreClsResObj  exeAccCheckIF(List<BasePojo> pojoList,List<BasePojo> sendPojoList) {
		CoreClsResObj coreClsResObj = null;
		// Unlike the product and yield calls, account check and account merge call their services
		// directly, with no switch lookup.
		IAccChekService service = (IAccChekService) HttpServiceFactory.getInstance().createService(IAccChekService.class);
		coreClsResObj = service.pull(pojoList,sendPojoList);
		return coreClsResObj;
	}
	/**
	 * 科目映射到估值
	 * @param kmMergeList
	 */
	public CoreClsResObj exeAccMergeIF(List<BasePojo> kmMergeList) {
		CoreClsResObj coreClsResObj = null;
		IAccMergeService service = (IAccMergeService)HttpServiceFactory.getInstance().createService(IAccMergeService.class);
		coreClsResObj = service.push(kmMergeList);
		return coreClsResObj;
	}
	/**
	 *List<Product>类型转换成List<BasePojo>类型
	 * @param pojoList
	 * @return
	 */
	private List<BasePojo> getToCommonPojoList(List<Product> pojoList){
		// Builds a new list because a List<Product> cannot be passed where a List<BasePojo> is
		// expected, even though each Product is a BasePojo.
		List<BasePojo> desList = new ArrayList<>();
		for(Product pro : pojoList){
			desList.add(pro);
		}
		return desList;
	}
	/**
	 * 推送产品万份收益
	 * @param pdWanYield
	 * @param funcType
	 * @return 
	 */
	public CoreClsResObj exePdWanYield(List<BasePojo> pdWanYield, int funcType) {
		CoreClsResObj coreClsResObj = null;
		String c_core_code = "PD_YIELDSET";
		String switchState = getWanYieldSwitchState(pdWanYield, c_core_code);
		/*接口是否开启，1：开启；0：未使用*/
		if("1".equals(switchState)){
			ParamObj po = new ParamObj();
			// The numeric funcType is passed through as given, with no string mapping as in
			// exeProInfoSetIF.
			po.setFuncType(funcType);
			IProductWanYield productWanYieldService= (IProductWanYield) HttpServiceFactory.getInstance().createService(IProductWanYield.class);
			productWanYieldService.initParam(po);
			coreClsResObj=productWanYieldService.push(pdWanYield);
		}else{
			coreClsResObj = new CoreClsResObj();
			coreClsResObj.setClsCode("SP0011");
			coreClsResObj.setFunType("PUSH");
			coreClsResObj.setOpenStatus("CLOSE");
			coreClsResObj.setDesc(String.valueOf(funcType));
			coreClsResObj.setResType("callClsSuccess");
		}
		return coreClsResObj;
	}
	/*接口没有支持批处理，给的不是批量数据的时候，默认给了个第一条数据的状态*/
	private String getProductSwitchState(List<Product> pojoList,String c_CORE_IF_CODE){
		// An empty list keeps "0", which takes the closed path. The loop stops at the first
		// non-empty answer, so if the first product gets "" and the second gets "1", the result is
		// "1". If every answer is "", the result is "", which is also treated as closed.
		String switchState="0";
		for(Product pd : pojoList){/*接口不是批量的，给的不是批量的数据情况下循环也只会执行一次，switchState只会获取到pojoList中第一条数据的值*/
			switchState = getSwitchState(pd.getC_PD_CODE(),c_CORE_IF_CODE);
			if(!"".equals(switchState))
				break;
		}
		return switchState;
	}
	/*列表元素按万份收益对象取产品代码*/
	private String getWanYieldSwitchState(List<BasePojo> pdWanYield,String c_CORE_IF_CODE) {
		
		String switchState="0";
		for(BasePojo basePojo : pdWanYield){
			// Each element must be a PdWfsy; any other BasePojo here throws ClassCastException.
			PdWfsy pdwfsy = (PdWfsy)basePojo;/*接口不是批量的，给的不是批量的数据情况下循环也只会执行一次，switchState只会获取到pojoList中第一条数据的值*/
			switchState = getSwitchState(pdwfsy.getC_PD_CODE(),c_CORE_IF_CODE);
			if(!"".equals(switchState))
				break;
		}
		return switchState;
	}

	/**
	 * @param c_pd_code 产品代码
	 * @param c_CORE_IF_CODE 接口编码
	 * @return 开关状态0：关闭；1：打开
	 */
	public String getSwitchState(String c_pd_code,String c_CORE_IF_CODE){
		String isOpen = "";
		try {
			IPdCoreService pdCoreService= (IPdCoreService)HttpServiceFactory.getInstance().createService(IPdCoreService.class);
			// Returns whatever the data service gives; callers treat only "1" as open.
			isOpen = pdCoreService.getCoreSwitchByCode(c_pd_code, c_CORE_IF_CODE);//dataservice调用
		} catch (Exception e) {
			logger.log("获取万分收益对应的接口开关",e);
			// A lookup failure is logged and rethrown, so the exe*IF methods fail instead of
			// falling back to the closed result.
			throw new RuntimeException("获取接口开关失败", e);
		}
		return isOpen;
	}
}
