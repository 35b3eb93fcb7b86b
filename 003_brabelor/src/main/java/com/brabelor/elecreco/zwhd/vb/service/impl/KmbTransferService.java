/*
 * Moves chart-of-accounts data out of older databases and manages the mappings between old and new
 * accounts, plus an ignore list. Every method delegates to one KmbTransferDao built on the
 * framework's default pool. The service turns string flags into booleans and DAO result arrays
 * into string status codes. The optional DbLink chosen at construction is passed into the DAO's
 * existence checks and old-data fetch. A caller working through several links therefore builds one
 * service per link, calls a check method, and feeds the returned FSetInfo list into grabOldKMData.
 */
package com.brabelor.elecreco.zwhd.vb.service.impl;

import com.brabelor.elecreco.zwhd.vb.dao.KmbTransferDao;
import com.brabelor.elecreco.zwhd.vb.dao.KmbTransferSqlBuilder;
import com.brabelor.elecreco.zwhd.vb.pojo.CwHd;
import com.brabelor.elecreco.zwhd.vb.pojo.FSetInfo;
import com.brabelor.elecreco.zwhd.vb.pojo.NewKmb;
import com.brabelor.elecreco.zwhd.vb.pojo.OldKmb;
import com.brabelor.elecreco.zwhd.vb.service.IKmbTransferService;
import com.brabelor.framework.api.common.co.DbLink;
import com.brabelor.framework.api.mvc.biz.ServiceBus;
import com.brabelor.framework.db.DbPoolFactory;
import com.brabelor.framework.log.annotations.OperLog;

import java.util.ArrayList;
import java.util.List;

public class KmbTransferService extends ServiceBus<KmbTransferService> implements
		IKmbTransferService {

	/**
	 * Shared DAO; it is also assigned to the inherited dao field, so base-class operations use
	 * this same instance.
	 */
	private KmbTransferDao kmbDao = null;
	
	//用于同步的时候，对连接池的灵活引用处理
	private DbLink dbLink = null;

	public KmbTransferService() {
		super();
		// Both constructors build the DAO on the framework pool; the DbLink is kept apart and
		// handed only to the DAO calls that take it.
		kmbDao = new KmbTransferDao(DbPoolFactory.getInstance().getPool(), new KmbTransferSqlBuilder());
		this.dao = kmbDao;
	}

	/**
	 * @param dbLink 灵活的处理连接池
	 */
	public KmbTransferService(DbLink dbLink) {
		super();
		kmbDao = new KmbTransferDao(DbPoolFactory.getInstance().getPool(), new KmbTransferSqlBuilder());
		this.dao = kmbDao;
		// With the no-arg constructor this stays null, and that null is what the DAO calls
		// receive.
		this.dbLink = dbLink;
	}
	
	/**
	 * Fetches old accounts through dbLink for the given FSetInfo list and saves them under year
	 * and port. For dbMark "V4.0" it also stores QDII items using the first FSetInfo and the date.
	 * dbMark must be non-null, and the list must be non-empty in the V4.0 case.
	 */
	public void grabOldKMData(String portCode, int year, List<FSetInfo> fSetInfoList, String dbMark, String date) {
		List<OldKmb> oldKMList = kmbDao.getDataFromOtherDB(year, portCode, dbLink, fSetInfoList);
		//将数据保存到科目表 
		kmbDao.saveKMData(year, portCode, oldKMList);
		//将QDII 报警/提示项目 存入MAP
		if (dbMark.equals("V4.0"))
			kmbDao.saveQDIIDataIntoMap(fSetInfoList.get(0), year, date);
	}
	
	public List<FSetInfo> checkKMBByPortCode(String portCode, int year) {
		return this.kmbDao.checkKMBByPortCode(dbLink,portCode, year);
	}

	public List<FSetInfo> checkQDIIKMBByPortCode(String portCode, int year) {
		return this.kmbDao.checkQDIIKMBByPortCode(dbLink,portCode, year);
	}
	
	/**得到未匹配的科目*/
	public List<OldKmb> getUnMappedOldKmb(String year,String portCode){
		// year must be a numeric string, such as "2020" becoming 2020; anything else makes
		// Integer.valueOf throw NumberFormatException.
		return this.kmbDao.getUnMappedOldKmb(Integer.valueOf(year),portCode);
	}

	@Override
	@OperLog(Ignore = true)
	public String saveMappingKmb(List<OldKmb> oldKmbList, NewKmb newKmb, String isAllPort, String isAllYear) {
		List<OldKmb> list = new ArrayList<OldKmb>();
		// Boolean.valueOf is true only for "true" in any letter case, so null or other text counts
		// as false. With either flag set, each incoming account is replaced by the accounts the
		// DAO returns across ports and/or years. That combined list is then saved against newKmb.
		if (Boolean.valueOf(isAllPort)|| Boolean.valueOf(isAllYear)) {
		//如果是全组合勾选时，则oldKmbList为某一下级代码，需要查询所有全组合的该下级科目代码
			for (OldKmb kmb : oldKmbList) {
				list.addAll(this.kmbDao.getOldKmbByAcctCode(kmb, Boolean.valueOf(isAllPort), Boolean.valueOf(isAllYear)));
			}
		}else{
			//如果是非按全组合勾选时，则直接保存映射关系
			list.addAll(oldKmbList);
		}
		this.kmbDao.saveMappingKmb(list, newKmb);
		// Returns an empty string whatever the DAO saved.
		return "";
	}

	public List<NewKmb> getNewKmbByPlanCodes(String portCode) {
		// The port's plan codes are looked up first and passed as one string to select the
		// candidate new accounts.
		String planCodes = this.kmbDao.getPlanCodes(portCode);
		return this.kmbDao.getNewKmbByPlanCode(planCodes);
	}

	@Override
	@OperLog(Ignore = true)
	public String delMappedKmb(List<OldKmb> oldKmbs,NewKmb newKmb, String isAllPort,String isAllYear) {
		int[] result = this.kmbDao.delMappedKmb(oldKmbs, newKmb,Boolean.valueOf(isAllPort),Boolean.valueOf(isAllYear));
		if(result!=null){
			// Returns the count of entries in the DAO's result array, not a sum of their values; a
			// null result yields "0".
			return String.valueOf(result.length);
		}
		return "0";
	}
	
	/**将科目忽略列表前台数据批量保存*/
	@Override
	public String addKmIgnoreRelation(String year, String isLrAcct,
			List<CwHd> ignoreList, String isAllPort,String isAllYear) {
		int[] tmp = this.kmbDao.addKmIgnoreRelation(year, isLrAcct, ignoreList,Boolean.valueOf(isAllPort), Boolean.valueOf(isAllYear));
		// Returns "1" when the DAO reports at least one batch entry, and "0" otherwise, including
		// for a null result.
		if(tmp!=null&&tmp.length>0){
			return "1";
		}else{
			return "0";
		}
	}
	
	/**清空忽略科目关系表*/
	@Override
	public String removeKmIgnoreRelation(String year, String isLrAcct,
			String isAllPort, String isAllYear) {
		int resultCode = this.kmbDao.removeKmIgnoreRelation(year, isLrAcct,Boolean.valueOf(isAllPort),Boolean.valueOf(isAllYear));
		// Only a DAO return of -1 yields "1"; every other code, including 0, yields "0".
		if(resultCode==-1){
			return "1";
		}else{
			return "0";
		}
	}
	
	/**获得年度和损益类型所对应的忽略科目列表数据*/
	public List<CwHd> achieveKmIgnoreRelation(String year,String isLrAcct){
		// Not declared on IKmbTransferService, so callers must hold this concrete type to reach
		// it.
		return this.kmbDao.getKmIgnoreRelation(year, isLrAcct);
	}
	

}
