/*
 * Builds reconciliation result lists for one pool code and business date, reading from the
 * connection pool of the base DAO. queryByCondition opens the only connection, fills in the
 * default date and type, reads how many account levels the pool has, and hands the connection to
 * one of four type-specific queries that must not release it. The level queries run one SQL per
 * level, turn rows into Zfdz objects through ZwhdUtil and call fillDetailInfo, which runs a second
 * query per row to attach its detail rows. The caller's paraMap is shared state: every method
 * reads C_POOL_CODE, D_BUSI, DZ_TYPE and MODEL from it, and some write EXTRA, C_KEY_CODE and
 * C_SEC_CODE back into it. queryPorts stands apart and opens and releases its own connection.
 */
package com.brabelor.elecreco.zwhd.zfdz.dao;

import com.brabelor.framework.api.common.co.BasePojo;
import com.brabelor.framework.api.database.DbFun;
import com.brabelor.framework.api.database.DbPool;
import com.brabelor.framework.api.exception.DataAccessException;
import com.brabelor.framework.api.mvc.dao.GeneralDao;
import com.brabelor.framework.api.mvc.dao.sql.SQLBuilder;
import com.brabelor.framework.api.servlet.pojo.QueryRes;
import com.brabelor.framework.api.util.YssFun;

import elecreco.zwhd.util.ZwhdUtil;
import elecreco.zwhd.zfdz.pojo.Zfdz;
import elecreco.zwhd.zfdz.pojo.ZfdzDetail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ZfdzDao extends GeneralDao {

	private ZfdzSqlBuilder zfdzSqlBuilder;

	public ZfdzDao(DbPool pool, SQLBuilder sqlBuilder) {
		super(pool, sqlBuilder);
		// The same builder is kept by the superclass; the cast gives access to the type-specific
		// SQL methods, and passing any other SQLBuilder makes the constructor throw
		// ClassCastException.
		zfdzSqlBuilder = (ZfdzSqlBuilder) sqlBuilder;
	}

	public List<BasePojo> queryByCondition(HashMap<String, Object> paraMap, Class<?> clazz) {
		List<BasePojo> pojoList = new ArrayList<BasePojo>();

		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		String dzType = "";
		int level = 0;
		try {
			// This connection is shared by every helper called below and is released only in the
			// finally block of this method.
			conn = this.loadNewConnection();
			
			// When D_BUSI is missing or empty, today's date in yyyy-MM-dd form is written into the
			// caller's map, so the later java.sql.Date.valueOf calls can parse it.
			if (paraMap != null && (!paraMap.containsKey("D_BUSI") || "".equals(paraMap.get("D_BUSI")))) {
				paraMap.put("D_BUSI", YssFun.formatDate(new Date(), "yyyy-MM-dd"));
			}
			
			// An absent DZ_TYPE means balance reconciliation; fillDetailInfo applies the same
			// default on its own.
			if (paraMap != null && paraMap.containsKey("DZ_TYPE")) {
				dzType = (String) paraMap.get("DZ_TYPE");
			} else {
				dzType = "DATA_YE";
			}

			String poolCode = "";
			if (paraMap != null && paraMap.containsKey("C_POOL_CODE")) {
				poolCode = (String) paraMap.get("C_POOL_CODE");
			}

			// The level query is bound only to the pool code; if it returns no row, level stays 0,
			// every level loop runs zero times and returns an empty list, while the trade query
			// ignores level.
			String levelSql = zfdzSqlBuilder.getLevelSql();
			pstmt = conn.prepareStatement(levelSql);
			pstmt.setString(1, poolCode);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				level = rs.getInt(1);
			}

			// A DZ_TYPE matching none of the four values leaves pojoList empty, and the empty list
			// still goes through the ZwhdUtil post-processing below.
			if ("DATA_YE".equals(dzType)) {// 余额核对
				pojoList = queryYEBByCondition(conn, paraMap, level);
			} else if ("DATA_FSE".equals(dzType)) {// 发生额对账
				pojoList = queryFSEByCondition(conn, paraMap, level);
			} else if ("DATA_GZB".equals(dzType)) {// 估值表对账
				pojoList = queryGZBByCondition(conn, paraMap, level);
			} else if ("DATA_TRADE".equals(dzType)){//交易对账
				pojoList = queryTradeByCondition( conn, paraMap);
			}

			//区分总账对账和明细对账
			if(paraMap!=null && paraMap.containsKey("MODEL") && "MODEL_TOTAL".equals(paraMap.get("MODEL").toString())){
				// Only MODEL equal to MODEL_TOTAL takes the parent-node calculation; any other
				// value, or no MODEL key at all, takes the detail calculation.
				ZwhdUtil.calcParentNodeValue(pojoList, dzType,level);
			}else{
				ZwhdUtil.calcValueForDetail(pojoList, dzType,level);
			}
			
			if(paraMap!=null && paraMap.containsKey("DATA_TYPE") && "CY_DATA".equals(paraMap.get("DATA_TYPE"))){//查询采元数据的核对结果
				// The CY_DATA pass runs after the value calculation, so it works on rows that
				// already carry computed values.
				ZwhdUtil.getCyData(pojoList, dzType);
			}
			
		} catch (Exception ex) {
			// Every failure, including those already wrapped by the helpers, is wrapped again so
			// callers see one DataAccessException type.
			throw new DataAccessException("查询失败：" + ex.getMessage(), ex);
		} finally {
			this.closeResultSetFinal(rs);
			this.closeStatementFinal(pstmt);
			this.releaseConnection(conn);
		}

		return pojoList;
	}

	/**
	 * 余额表核对
	 * 
	 * @param conn
	 * @param paraMap
	 * @param level
	 * @return
	 */
	public List<BasePojo> queryYEBByCondition(Connection conn, HashMap<String, Object> paraMap, int level) {
		// Runs one query per account level from 1 to level and appends each level's rows in that
		// order, so top-level rows come first in the result.
		List<BasePojo> pojoList = new ArrayList<BasePojo>();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sql = "";

		try {
			for (int i = 1; i <= level; i++) {
				// The builder receives the current level first and the total level second; the FSE
				// query below passes them the other way round.
				sql = zfdzSqlBuilder.getQueryYEBDataSql(i, level);

				pstmt = conn.prepareStatement(sql);
				String portCode = (String) paraMap.get("C_POOL_CODE");
				String dateString = (String) paraMap.get("D_BUSI");
				java.sql.Date stockDate = java.sql.Date.valueOf(dateString);
				// The twelve placeholders are two identical groups of six: current level three
				// times, pool code, business date, pool code. valueOf throws
				// IllegalArgumentException for a D_BUSI not in yyyy-mm-dd form, which ends as a
				// DataAccessException.
				pstmt.setInt(1, i);
				pstmt.setInt(2, i);
				pstmt.setInt(3, i);
				pstmt.setString(4, portCode);
				pstmt.setDate(5, stockDate);
				pstmt.setString(6, portCode);
				pstmt.setInt(7, i);
				pstmt.setInt(8, i);
				pstmt.setInt(9, i);
				pstmt.setString(10, portCode);
				pstmt.setDate(11, stockDate);
				pstmt.setString(12, portCode);

				rs = pstmt.executeQuery();

				List<BasePojo> objList = ZwhdUtil.rsToZfdzList(rs, (String) paraMap.get("DZ_TYPE"));

				//如果是总账对账，则需要填充明细层的数据
				if(paraMap.containsKey("MODEL") && "MODEL_TOTAL".equals(paraMap.get("MODEL").toString())){
					/**
					 * 1.通过当前层级和科目层级数来判断，当前层级是否是最后一层
					 * 2.如果是最后一层，则查询额外统计数据并填充其明细数据
					 * 3.非最后一层，则需要填充明细的数据，并且过滤掉存在明细的总账数据
					 */
					if(i == 1) {//如果当前层级是最顶层，则需要填充明细层的数据
						this.fillDetailInfo(conn, objList, paraMap);
					}else if(i != level){//既不是最顶层也不是最底层，则需要填充明细层的数据，并且需要通过最顶级科目来过滤总得科目
						this.fillDetailInfo(conn, objList, paraMap);
						
						//过滤层级存在明细的总账科目数据
						ZwhdUtil.filterKmEqKmp(objList);
					}else{//此处表示总账科目的最底层
						//查询额外统计数据
						List<BasePojo> basePojoList = this.getExtraStatData(conn, paraMap);
						//查询额外统计数据的明细层数据
						paraMap.put("EXTRA", "true");
						// EXTRA is set before this fill so fillDetailInfo builds each extra row's
						// detail query from getExtraStatDataSql and copies the row's key into the
						// map; EXTRA is not removed, and since this branch runs only on the last
						// level, it is still in the map when the call returns.
						this.fillDetailInfo(conn, basePojoList, paraMap);

						//然后再将主表和明细表数据拼装
						objList.addAll(basePojoList);
						
						//将最底层的科目代码全置成空的
						ZwhdUtil.setKmpBlank(objList);
					}
				}else if(paraMap.containsKey("MODEL") && "MODEL_DETAIL".equals(paraMap.get("MODEL").toString())){//明细模式
					//填充明细层数据
					this.fillDetailInfo(conn, objList, paraMap);
					
					if(i != level){//不是最底层，则需要通过最顶级科目来过滤总得科目
						//过滤层级存在明细的总账科目数据
						ZwhdUtil.filterKmEqKmp(objList);
					}else{//此处表示总账科目的最底层
						//查询额外统计数据
						List<BasePojo> basePojoList = this.getExtraStatData(conn, paraMap);
						//查询额外统计数据的明细层数据
						paraMap.put("EXTRA", "true");
						this.fillDetailInfo(conn, basePojoList, paraMap);

						//然后再将主表和明细表数据拼装
						objList.addAll(basePojoList);
						
						//将最底层的科目代码全置成空的
						ZwhdUtil.setKmpBlank(objList);
					}
				}
				
				// Drops the key that fillDetailInfo copied into the map for extra rows, so it does
				// not stay in the caller's map.
				paraMap.remove("C_KEY_CODE");
				pojoList.addAll(objList);
				// Each level's result set is closed before the next executeQuery replaces it.
				closeResultSetFinal(rs);
			}

		} catch (Exception e) {
			logger.log("余额表核对数据查询失败", e);
			throw new DataAccessException("余额表核对数据查询失败: " + e.getMessage(), e);
		} finally {
			this.closeResultSetFinal(rs);
			this.closeStatementFinal(pstmt);
		}

		return pojoList;
	}

	/**
	 * 发生额核对
	 * 
	 * @param conn
	 * @param paraMap
	 * @param level
	 * @return
	 */
	public List<BasePojo> queryFSEByCondition(Connection conn, HashMap<String, Object> paraMap, int level) {
		// Binds the same twelve-value layout as the balance query: current level three times, pool
		// code, date, pool code, twice.
		List<BasePojo> pojoList = new ArrayList<BasePojo>();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sql = "";

		try {
			for (int i = 1; i <= level; i++) {
				sql = zfdzSqlBuilder.getQueryFSECheckSql(level, i);
				pstmt = conn.prepareStatement(sql);
				String portCode = (String) paraMap.get("C_POOL_CODE");
				String dateString = (String) paraMap.get("D_BUSI");
				java.sql.Date stockDate = java.sql.Date.valueOf(dateString);
				pstmt.setInt(1, i);
				pstmt.setInt(2, i);
				pstmt.setInt(3, i);
				pstmt.setString(4, portCode);
				pstmt.setDate(5, stockDate);
				pstmt.setString(6, portCode);
				pstmt.setInt(7, i);
				pstmt.setInt(8, i);
				pstmt.setInt(9, i);
				pstmt.setString(10, portCode);
				pstmt.setDate(11, stockDate);
				pstmt.setString(12, portCode);

				rs = pstmt.executeQuery();
				
				List<BasePojo> objList = ZwhdUtil.rsToZfdzList(rs, (String) paraMap.get("DZ_TYPE"));
				
				// This block runs for every MODEL value; when MODEL is MODEL_TOTAL or
				// MODEL_DETAIL, the block after it applies its own fill, filter or blanking to the
				// same rows again.
				if(i == 1) {//如果当前层级是最顶层，则需要填充明细层的数据
					this.fillDetailInfo(conn, objList, paraMap);
				}else if(i != level){//既不是最顶层也不是最底层，则需要填充明细层的数据，并且需要通过最顶级科目来过滤总得科目
					this.fillDetailInfo(conn, objList, paraMap);
					
					//过滤层级存在明细的总账科目数据
					ZwhdUtil.filterKmEqKmp(objList);
				}else{//此处表示总账科目的最底层
					//将最底层的科目代码全置成空的
					ZwhdUtil.setKmpBlank(objList);
				}
				
				if(paraMap.containsKey("MODEL") && "MODEL_TOTAL".equals(paraMap.get("MODEL").toString())){
					
					if(i == 1) {//如果当前层级是最顶层，则需要填充明细层的数据
						this.fillDetailInfo(conn, objList, paraMap);
					}else if(i != level){//既不是最顶层也不是最底层，则需要通过最顶级科目来过滤总得科目
						//过滤层级存在明细的总账科目数据
						ZwhdUtil.filterKmEqKmp(objList);
					}else{//此处表示总账科目的最底层
						//将最底层的科目代码全置成空的
						ZwhdUtil.setKmpBlank(objList);
					}
				}else if(paraMap.containsKey("MODEL") && "MODEL_DETAIL".equals(paraMap.get("MODEL").toString())){//明细模式
					
					this.fillDetailInfo(conn, objList, paraMap);
					
					if(i != level){//不是最底层，则需要通过最顶级科目来过滤总得科目
						//过滤层级存在明细的总账科目数据
						ZwhdUtil.filterKmEqKmp(objList);
					}else{//此处表示总账科目的最底层
						//将最底层的科目代码全置成空的
						ZwhdUtil.setKmpBlank(objList);
					}
				}
				
				pojoList.addAll(objList);
			}

		} catch (Exception e) {
			logger.log("发生额核对数据查询失败: ", e);
			throw new DataAccessException("发生额核对数据查询失败: " + e.getMessage(), e);
		} finally {
			this.closeResultSetFinal(rs);
			this.closeStatementFinal(pstmt);
		}
		return pojoList;
	}

	/**
	 * 估值表核对
	 * @param conn
	 * @param paraMap
	 * @param level
	 * @return
	 */
	public List<BasePojo> queryGZBByCondition(Connection conn, HashMap<String, Object> paraMap, int level) {
		// Level 1 uses a fixed SQL, and deeper levels use SQL built from the current and total
		// level, each with its own placeholder layout.
		List<BasePojo> pojoList = new ArrayList<BasePojo>();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sql = "";
		String portCode = "";
		String date = "";
		try {
			for (int i = 1; i <= level; i++) {
				portCode = (String) paraMap.get("C_POOL_CODE");
				date = (String) paraMap.get("D_BUSI");
				if (i == 1) {
					// The 22 placeholders are two identical halves of eleven: level four times,
					// then pool, date, pool, pool, date, pool, date.
					sql = zfdzSqlBuilder.getQueryGZBFirstLevelSql();
					pstmt = conn.prepareStatement(sql);
					java.sql.Date asstDate = java.sql.Date.valueOf(date);
					pstmt.setInt(1, i);
					pstmt.setInt(2, i);
					pstmt.setInt(3, i);
					pstmt.setInt(4, i);
					pstmt.setString(5, portCode);
					pstmt.setDate(6, asstDate);
					pstmt.setString(7, portCode);
					pstmt.setString(8, portCode);
					pstmt.setDate(9, asstDate);
					pstmt.setString(10, portCode);
					pstmt.setDate(11, asstDate);
					pstmt.setInt(12, i);
					pstmt.setInt(13, i);
					pstmt.setInt(14, i);
					pstmt.setInt(15, i);
					pstmt.setString(16, portCode);
					pstmt.setDate(17, asstDate);
					pstmt.setString(18, portCode);
					pstmt.setString(19, portCode);
					pstmt.setDate(20, asstDate);
					pstmt.setString(21, portCode);
					pstmt.setDate(22, asstDate);
				} else {
					sql = zfdzSqlBuilder.getQueryGZBOtherLeverSql(i, level);

					pstmt = conn.prepareStatement(sql);
					java.sql.Date asstDate = java.sql.Date.valueOf(date);
					// Levels 2 and 3 bind 22 values, eight level values then pool, date, pool,
					// twice; levels 4 and deeper bind 14, four level values then pool, date, pool,
					// twice. With level 4, for example, i=3 takes this branch and i=4 takes the
					// else branch.
					if (2 == i || 3 == i) {
						pstmt.setInt(1, i);
						pstmt.setInt(2, i);
						pstmt.setInt(3, i);
						pstmt.setInt(4, i);
						pstmt.setInt(5, i);
						pstmt.setInt(6, i);
						pstmt.setInt(7, i);
						pstmt.setInt(8, i);
						pstmt.setString(9, portCode);
						pstmt.setDate(10, asstDate);
						pstmt.setString(11, portCode);
						pstmt.setInt(12, i);
						pstmt.setInt(13, i);
						pstmt.setInt(14, i);
						pstmt.setInt(15, i);
						pstmt.setInt(16, i);
						pstmt.setInt(17, i);
						pstmt.setInt(18, i);
						pstmt.setInt(19, i);
						pstmt.setString(20, portCode);
						pstmt.setDate(21, asstDate);
						pstmt.setString(22, portCode);
					} else {
						pstmt.setInt(1, i);
						pstmt.setInt(2, i);
						pstmt.setInt(3, i);
						pstmt.setInt(4, i);
						pstmt.setString(5, portCode);
						pstmt.setDate(6, asstDate);
						pstmt.setString(7, portCode);
						pstmt.setInt(8, i);
						pstmt.setInt(9, i);
						pstmt.setInt(10, i);
						pstmt.setInt(11, i);
						pstmt.setString(12, portCode);
						pstmt.setDate(13, asstDate);
						pstmt.setString(14, portCode);
					}
				}

				rs = pstmt.executeQuery();
				List<BasePojo> objList = ZwhdUtil.rsToZfdzList(rs, (String) paraMap.get("DZ_TYPE"));
				
				if(paraMap.containsKey("MODEL") && "MODEL_TOTAL".equals(paraMap.get("MODEL").toString())){
					
					if(i == 1) {//如果当前层级是最顶层，则需要填充明细层的数据
						this.fillDetailInfo(conn, objList, paraMap);
					}else if(i != level){//既不是最顶层也不是最底层，则需要填充明细层的数据，并且需要通过最顶级科目来过滤总科目
						this.fillDetailInfo(conn, objList, paraMap);
						
						//过滤层级存在明细的总账科目数据
						ZwhdUtil.filterKmEqKmp(objList);
					}else{//此处表示总账科目的最底层
						//将最底层的科目代码全置成空的
						ZwhdUtil.setKmpBlank(objList);
					}
				}else if(paraMap.containsKey("MODEL") && "MODEL_DETAIL".equals(paraMap.get("MODEL").toString())){//明细模式
					
					this.fillDetailInfo(conn, objList, paraMap);
					
					if(i != level){//不是最底层，则需要通过最顶级科目来过滤总科目
						//过滤层级存在明细的总账科目数据
						ZwhdUtil.filterKmEqKmp(objList);
					}else{//此处表示总账科目的最底层
						//将最底层的科目代码全置成空的
						ZwhdUtil.setKmpBlank(objList);
					}
				}
				
				pojoList.addAll(objList);
				// Only the result set is closed per level; the statement variable is reassigned on
				// the next level.
				closeResultSetFinal(rs);
			}

		} catch (Exception e) {
			logger.log("估值表核对数据查询失败", e);
			throw new DataAccessException("估值表核对数据查询失败: " + e.getMessage(), e);
		} finally {
			this.closeResultSetFinal(rs);
			this.closeStatementFinal(pstmt);
		}

		return pojoList;
	}

	/**
	 * 交易核对数据查询
	 * @param conn
	 * @param paraMap
	 * @return
	 */
	public List<BasePojo> queryTradeByCondition(Connection conn, HashMap<String, Object> paraMap) {
		// Trade data has no level loop: one query bound with pool code and date twice, then one
		// detail fill, and then every account code on the rows is blanked.
		List<BasePojo> pojoList = new ArrayList<BasePojo>();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sql = "";
		String portCode = "";
		String tradeDate = "";
		try {
				portCode = (String) paraMap.get("C_POOL_CODE");
				tradeDate = (String) paraMap.get("D_BUSI");
				
				sql = zfdzSqlBuilder.queryTradeDataCheck();
				pstmt =conn.prepareStatement(sql);
				pstmt.setString(1, portCode);
				pstmt.setDate(2, java.sql.Date.valueOf(tradeDate));
				pstmt.setString(3, portCode);
				pstmt.setDate(4, java.sql.Date.valueOf(tradeDate));
				rs=pstmt.executeQuery();
				
				pojoList  = ZwhdUtil.rsToZfdzList(rs, (String) paraMap.get("DZ_TYPE"));
				
				this.fillDetailInfo(conn, pojoList, paraMap);
				
				//将科目代码置为空
				ZwhdUtil.setAllKmBlank(pojoList);

		} catch (Exception e) {
			logger.log("估值表核对数据查询失败", e);
			throw new DataAccessException("交易核对数据查询失败: " + e.getMessage(), e);
		} finally {
			this.closeResultSetFinal(rs);
			this.closeStatementFinal(pstmt);
		}

		return pojoList;
	}
	
	/**
	 * 填充对账明细数据
	 *
	 * @param conn
	 * @param pojoList
	 * @param paraMap
	 */
	public void fillDetailInfo(Connection conn, List<? extends BasePojo> pojoList, HashMap<String, Object> paraMap) {
		// For each master row this picks an account filter, runs the detail SQL for the
		// reconciliation type, stores the detail list on the row and recalculates the row through
		// ZwhdUtil.calc.
		List<ZfdzDetail> zfdzDetailList = null;
		String detailSql = "";
		String dzType = "";
		String portCode = "";
		String kmCode = "";
		String kmName = "";
		String date = "";
		String secCode = "";
		String tdType = "";
		String dvTypeSub = "";
		String dtCode = "";
		String firstDate = "";
		String appendSql = "";
		String kmParam = "";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		// Same default as queryByCondition, so a direct caller without DZ_TYPE gets balance
		// details.
		if (paraMap != null && paraMap.containsKey("DZ_TYPE")) {
			dzType = (String) paraMap.get("DZ_TYPE");
		} else {
			dzType = "DATA_YE";
		}

		try {
			if (paraMap != null) {
				portCode = (String) paraMap.get("C_POOL_CODE");
				date = (String) paraMap.get("D_BUSI");
			}

			for (int i = 0; i < pojoList.size(); i++) {
				Zfdz zfdz = (Zfdz) pojoList.get(i);
				/**填充额外统计数据的明细时，将主表中的key值传入paraMap中*/
				if(paraMap.containsKey("EXTRA")){
					// getExtraStatDataSql reads this key from the map, so the detail SQL built
					// below belongs to the current row.
					paraMap.put("C_KEY_CODE", zfdz.getC_KEY_CODE());
				}
				// In detail mode the row's own code becomes a LIKE prefix; for example, C_KM_CODE
				// "1002.01" matches "1002.01" and every code that starts with it.
				if(paraMap.containsKey("MODEL") && paraMap.get("MODEL").equals("MODEL_DETAIL")){
					//明细模式，获取主表科目的代码，查询明细的时候需要使用like查询明细数据
					kmCode = zfdz.getC_KM_CODE();
					kmParam = kmCode + "%";
					appendSql = " AND C_KM_CODE like ?  GROUP BY C_PORT_CODE ";
				}else if(!"DATA_GZB".equals(dzType) && zfdz.getC_KM_CODE_P() != null && (zfdz.getC_KM_CODE_P().equals("1002.01") || zfdz.getC_KM_CODE_P().equals("1204.01") || zfdz.getC_KM_CODE_P().equals("4001"))) {
					/**
					 * 银行存款和持有至到期的明细代码长度随着层级变化，
					 * 存在多个明细科目时按上级科目代码查询，否则按本科目代码查询*/
					if(isDetail(conn, zfdz,date,dzType)){
						kmCode = zfdz.getC_KM_CODE_P();
					}else{
						kmCode = zfdz.getC_KM_CODE();
					}
					
					kmParam = kmCode + "%";
					appendSql = " AND C_KM_CODE LIKE ? GROUP BY C_PORT_CODE ";
				}else{
					// Every other row matches its account code exactly, so kmParam carries no
					// wildcard.
					kmCode = zfdz.getC_KM_CODE();
					kmParam = kmCode;
					appendSql = " AND C_KM_CODE = ? GROUP BY C_PORT_CODE ";
				}
				if ("DATA_YE".equals(dzType)) {//余额表核对明细

					// Extra rows ignore appendSql and bind no parameters; their query depends only
					// on the map, including the C_KEY_CODE set above.
					if(!paraMap.containsKey("EXTRA")){
						detailSql = zfdzSqlBuilder.getQueryYEBDataDetailSql()+ appendSql;
						pstmt = conn.prepareStatement(detailSql);
						pstmt.setString(1, portCode);
						pstmt.setDate(2, java.sql.Date.valueOf(date));
						pstmt.setDate(3, java.sql.Date.valueOf(date));
						pstmt.setString(4, kmParam);
					}else{
						detailSql = zfdzSqlBuilder.getExtraStatDataSql(paraMap);
						pstmt = conn.prepareStatement(detailSql);
					}
				} else if ("DATA_FSE".equals(dzType)) {//发生额核对明细
					detailSql = zfdzSqlBuilder.getQueryFSEDetailCheckSql()+ appendSql;
					pstmt = conn.prepareStatement(detailSql);
					pstmt.setString(1, portCode);
					pstmt.setDate(2, java.sql.Date.valueOf(date));
					pstmt.setString(3, kmParam);
				} else if ("DATA_GZB".equals(dzType)) {// 估值表核对明细
					kmName = zfdz.getC_KM_NAME();
					
					// Valuation rows with a name are matched by account filter; rows without a
					// name are matched by key code and exact account code, and only when both
					// codes are non-empty.
					if (kmName != null && !"".equals(kmName)) {
						if (kmCode != null && !"".equals(kmCode)) {
							detailSql = zfdzSqlBuilder.getQueryGZBDetailSecondSql()+appendSql;
							pstmt = conn.prepareStatement(detailSql);
							pstmt.setString(1, portCode);
							pstmt.setDate(2, java.sql.Date.valueOf(date));
							pstmt.setDate(3, java.sql.Date.valueOf(date));
							pstmt.setString(4, kmParam);
						}
					} else {
						// The row's parent code is cleared and its account code replaced by its
						// key name after the query has been bound, so the query still uses the
						// original account code.
						String keyCode = zfdz.getC_KEY_CODE();
						if (keyCode != null && !"".equals(keyCode) && kmCode != null && !"".equals(kmCode)) {
							detailSql = zfdzSqlBuilder.getQueryGZBDetailFristSql();
							pstmt = conn.prepareStatement(detailSql);
							pstmt.setString(1, portCode);
							pstmt.setDate(2, java.sql.Date.valueOf(date));
							pstmt.setString(3, keyCode);
							pstmt.setString(4, kmCode);
							pstmt.setDate(5, java.sql.Date.valueOf(date));
						}
						((Zfdz)pojoList.get(i)).setC_KM_CODE_P("");
						((Zfdz)pojoList.get(i)).setC_KM_CODE(((Zfdz)pojoList.get(i)).getC_KEY_NAME());
					}
					
				} else if ("DATA_TRADE".equals(dzType)) {//交易核对明细
					detailSql = zfdzSqlBuilder.queryTradeDataDetailCheck();
					secCode = ((Zfdz)pojoList.get(i)).getC_SEC_CODE();
					dvTypeSub = ((Zfdz)pojoList.get(i)).getC_DV_TYPE_SUB();
					tdType = ((Zfdz)pojoList.get(i)).getC_TD_TYPE();
					dtCode = ((Zfdz)pojoList.get(i)).getC_DT_CODE();
					firstDate = ((Zfdz)pojoList.get(i)).getD_SETT_FIRST();
					// A null or blank first settlement date falls back to the business date, and
					// it is reformatted to yyyy-MM-dd so valueOf can parse it.
					firstDate = (firstDate!=null && firstDate.trim().length()>0)?firstDate:date;
					firstDate = YssFun.formatDate(firstDate,"yyyy-MM-dd");
					pstmt = conn.prepareStatement(detailSql);
					pstmt.setString(1, portCode);
					pstmt.setDate(2, java.sql.Date.valueOf(date));
					pstmt.setString(3, secCode);
					pstmt.setString(4, dvTypeSub);
					pstmt.setString(5, tdType);
					pstmt.setString(6, dtCode);
					pstmt.setDate(7, java.sql.Date.valueOf(firstDate));
					// The security code is left in the shared map after this method returns.
					paraMap.put("C_SEC_CODE", ((Zfdz)pojoList.get(i)).getC_SEC_CODE());
				}
				// A valuation row without the codes its query needs has no detail rows.
				if (pstmt != null) {
					rs = pstmt.executeQuery();
					// The new detail list replaces whatever list the row already held.
					zfdzDetailList = ZwhdUtil.rsToZfdzDetailList(rs, dzType);
					((Zfdz) pojoList.get(i)).setZfdzDetailList(zfdzDetailList);
				}

				// The calculation runs for every row, including valuation rows for which no detail
				// query was run.
				ZwhdUtil.calc((Zfdz) pojoList.get(i), dzType);
				this.closeStatementFinal(pstmt);
				// Resetting to null means a later row that builds no statement is not run with
				// this row's statement.
				pstmt = null;
			}
		} catch (Exception e) {
			logger.log("对账明细数据查询失败", e);
			// The message carries no cause text, but the original exception is chained as the
			// cause.
			throw new DataAccessException("对账明细数据查询失败: ", e);
		} finally {
			this.closeResultSetFinal(rs);
			this.closeStatementFinal(pstmt);
		}
	}
	
	
	
	/**
	 * 判断主表中的总账科目代码下是否存在多个明细科目代码，
	 * 用于"银行存款"、"持有至到期债券"、"应付债券"等科目在总账核对和明细核对中
	 * 选择按上级科目代码还是按本科目代码查询明细；只存在一个时返回false
	 * */
	private boolean isDetail(Connection conn,Zfdz zfdz,String date,String dzType){
		// Starts at true and turns false only when exactly one distinct code starts with the row's
		// account code on that date; zero matches, or an SQLException, which is printed rather
		// than thrown, keep true.
		ResultSet rs =null;
		PreparedStatement pst = null;
		boolean flag = true;
		List<String> res= new ArrayList<String>();
		String sql = "";
		// Activity data is checked by trade date and balance data by stock date; for example,
		// codes "1002.01.01" and "1002.01.02" both found give true.
		if(dzType.equals("DATA_FSE")){
			sql = " SELECT DISTINCT c_km_code FROM T_D_AI_ACT_VAL WHERE c_km_code LIKE ? AND D_TRADE = ? ";
		}
		if(dzType.equals("DATA_YE")){
			sql = " SELECT DISTINCT c_km_code FROM T_D_AI_STOCK WHERE c_km_code LIKE ? AND D_STOCK = ? ";				
		}
		try{
			pst = conn.prepareStatement(sql);
			pst.setString(1,zfdz.getC_KM_CODE()+"%");
			pst.setDate(2, java.sql.Date.valueOf(date));
			rs = pst.executeQuery();
			while(rs.next()){
				res.add(rs.getString("c_km_code"));
			}
			if(res.size()==1){
				flag = false;
			}
		}catch(SQLException e){
			e.printStackTrace();
		}finally{
			this.closeResultSetFinal(rs);
			this.closeStatementFinal(pst);
			sql = null;
		}
		return flag;
	}
	
	/**
	 * 获取组合列表
	 * @param paraDict
	 * @return
	 * @throws Exception
	 */
	public QueryRes queryPorts(HashMap<String, Object> paraDict) throws Exception {
		PreparedStatement pre = null;
		Connection conn = null;
		ResultSet res = null;
		// A missing pool code becomes an empty string, so both placeholders are bound with it
		// instead of null.
		String poolCode = paraDict.get("C_POOL_CODE") == null ? "" : paraDict.get("C_POOL_CODE").toString();
		List<BasePojo> dataList = new ArrayList<BasePojo>();
		QueryRes query = new QueryRes();
		//过滤已停用的组合
		String sql = "select c_port_code,c_port_name from t_p_ab_port where n_check_state=1 and c_port_code=?"
				+ " and c_dv_prod_state<>'PS5' "
				+" union select c_port_code,c_port_name from t_p_ab_port where n_check_state=1 and c_port_code_p=?"
				+" AND C_DV_PROD_STATE<>'PS5'";
		// The union returns the pool's own port and the ports whose parent code is the pool,
		// restricted to check state 1 and a product state other than PS5.
		try {
			conn = this.loadNewConnection();
			pre = conn.prepareStatement(sql);
			pre.setString(1, poolCode);
			pre.setString(2, poolCode);
			res = pre.executeQuery();
			while (res.next()) {
				BasePojo pojo = new BasePojo();
				// Each port becomes a BasePojo whose id joins code and name with a semicolon, for
				// example "P1;Fund one".
				pojo.setId(res.getString(1) + ";" + res.getString(2));
				dataList.add(pojo);
			}
			query.setDataList(dataList);
			query.setOperRes("Success");
			query.setMenuId("zfdz");
		} catch (Exception e) {
			// Errors are rethrown unchanged, and the finally block still closes the statement and
			// releases the connection.
			throw e;
		} finally {
			DbFun.closeResultSetFinal(res);
			DbFun.closeStatementFinal(pre);
			this.releaseConnection(conn);
			sql = null;
		}
		return query;
	}
	
	/**
	 * 查询额外统计数据
	 */
	public List<BasePojo> getExtraStatData(Connection conn, HashMap<String, Object> paraMap) throws Exception {
		
		// The SQL is built from the map alone and binds no parameters; errors are rethrown
		// unchanged, and the connection stays open for the caller.
		List<BasePojo> pojoList = new ArrayList<BasePojo>();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sql = "";

		try {
				sql = zfdzSqlBuilder.getExtraStatDataSql(paraMap);
				pstmt = conn.prepareStatement(sql);
				
				rs = pstmt.executeQuery();

				pojoList = ZwhdUtil.rsToZfdzList(rs, (String) paraMap.get("DZ_TYPE"));
				
		} catch (Exception e) {
			throw e;
		} finally {
			this.closeResultSetFinal(rs);
			this.closeStatementFinal(pstmt);
		}

		return pojoList;
	}
	
}
