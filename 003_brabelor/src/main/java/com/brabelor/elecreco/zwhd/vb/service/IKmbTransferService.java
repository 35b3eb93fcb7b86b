package com.brabelor.elecreco.zwhd.vb.service;

import com.brabelor.elecreco.zwhd.vb.pojo.CwHd;
import com.brabelor.elecreco.zwhd.vb.pojo.FSetInfo;
import com.brabelor.elecreco.zwhd.vb.pojo.NewKmb;
import com.brabelor.elecreco.zwhd.vb.pojo.OldKmb;
import com.brabelor.framework.api.mvc.biz.IServiceBus;

import java.util.List;

/**
 * Subject table transfer: checks for and grabs old subject tables, maps old subjects to new ones
 * and keeps the ignore list. The isAllPort and isAllYear flags are passed as "true"/"false" text.
 */
public interface IKmbTransferService extends IServiceBus {

	/**检测组合的科目表是否存在*/
	public List<FSetInfo> checkKMBByPortCode(String portCode,int year);
	
	/**检测组合的科目表是否存在，此方法用于QDII判断*/
	public List<FSetInfo> checkQDIIKMBByPortCode(String portCode,int year);
	
	/**从原数据库抓取科目表
	 * @param portCode
	 * @param year
	 * @param fSetInfoList  组合在v25对应的所有库的连接对象
	 */
	public void grabOldKMData(String portCode,int year, List<FSetInfo> fSetInfoList,String dbMark, String date);
	
	/**获得未匹配科目
	 * @param year
	 * @param portCode
	 * @return
	 */
	public List<OldKmb> getUnMappedOldKmb(String year,String portCode);
	
	/**保存匹配的科目
	 * @param oldKmbList
	 * @param newKm
	 * @param isAllPort
	 * @param isAllYear
	 * @return
	 */
	public String saveMappingKmb(List<OldKmb> oldKmbList, NewKmb newKm, String isAllPort, String isAllYear);
	
	/**获得支持某一计划代码的匹配科目
	 * @param portCode
	 * @return
	 */
	public List<NewKmb> getNewKmbByPlanCodes(String portCode);
	
	/**
	 * Removes the mapping between the given old subjects and newKmb; the implementation returns
	 * the batch size as text.
	 */
	public String delMappedKmb(List<OldKmb> oldKmbs,
			NewKmb newKmb, String isAllPort,
			String isAllYear);
	
	/**将科目忽略列表前台数据批量保存*/
	public String addKmIgnoreRelation(String year,String isLrAcct,List<CwHd> ignoreList,String isAllPort,String isAllYear);
	
	/**清空忽略科目关系表*/
	public String removeKmIgnoreRelation(String year,String isLrAcct,String isAllPort,String isAllYear);
}
