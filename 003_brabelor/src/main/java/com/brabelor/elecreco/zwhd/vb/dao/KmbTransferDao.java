package com.brabelor.elecreco.zwhd.vb.dao;

import com.brabelor.elecreco.zwhd.vb.pojo.CwHd;
import com.brabelor.elecreco.zwhd.vb.pojo.FSetInfo;
import com.brabelor.elecreco.zwhd.vb.pojo.NewKmb;
import com.brabelor.elecreco.zwhd.vb.pojo.OldKmb;
import com.brabelor.framework.api.common.co.DbLink;
import com.brabelor.framework.api.database.DbPool;
import com.brabelor.framework.api.exception.DataAccessException;
import com.brabelor.framework.api.mvc.dao.GeneralDao;
import com.brabelor.framework.api.mvc.dao.sql.SQLBuilder;
import com.brabelor.framework.util.DateUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import tools.db.DBConnection;

/**
 * Subject transfer (科目表): reads the old system's account sets and subjects through a database
 * link, keeps them in t_d_od_km, maps them onto plan subjects (md_km_map) and keeps the subject
 * pairs left out of the checks (t_d_km_ignore).
 */
public class KmbTransferDao extends GeneralDao {
	private KmbTransferSqlBuilder sqlBuilder = null;

	public KmbTransferDao(DbPool pool, SQLBuilder sqlBuilder) {
		super(pool, sqlBuilder);
		this.sqlBuilder = (KmbTransferSqlBuilder) sqlBuilder;
	}

	/**
	 * The V2.5 account set of the portfolio, if its subject table of the year holds rows. The set
	 * number is zero-padded to three digits, as in the old system's table names.
	 */
	public List<FSetInfo> checkKMBByPortCode(DbLink dbLink, String portCode, int year) {
		List<FSetInfo> list = new ArrayList<FSetInfo>();
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = DBConnection.getInstance().getConnection(dbLink);
			pstmt = conn.prepareStatement(sqlBuilder.getSetCodeSql());
			pstmt.setString(1, portCode);
			rs = pstmt.executeQuery();
			if (!rs.next()) {
				return list;
			}
			String setCode = new DecimalFormat("000").format(rs.getInt(1));
			closeResultSetFinal(rs);
			closeStatementFinal(pstmt);
			try {
				pstmt = conn.prepareStatement(sqlBuilder.getOldKmCountSql(year, setCode));
				rs = pstmt.executeQuery();
			} catch (SQLException ex) {
				// no subject table for this year
				logger.log(ex.getMessage());
				return list;
			}
			if (rs.next() && rs.getInt(1) > 0) {
				list.add(setInfo(portCode, setCode, year, ""));
			}
			return list;
		} catch (Exception ex) {
			throw new DataAccessException("查询账套失败：" + ex.getMessage(), ex);
		} finally {
			closeResultSetFinal(rs);
			closeStatementFinal(pstmt);
			DBConnection.closeConn(conn);
		}
	}

	/** The QDII (V4.0) account set: the first asset group whose portfolio table lists the port. */
	public List<FSetInfo> checkQDIIKMBByPortCode(DbLink dbLink, String portCode, int year) {
		List<FSetInfo> list = new ArrayList<FSetInfo>();
		Connection conn = null;
		PreparedStatement pstmt = null;
		PreparedStatement pstmt1 = null;
		ResultSet rs = null;
		ResultSet rs1 = null;
		try {
			conn = DBConnection.getInstance().getConnection(dbLink);
			pstmt = conn.prepareStatement(sqlBuilder.getAssetGroupSql());
			rs = pstmt.executeQuery();
			while (rs.next() && list.isEmpty()) {
				String group = rs.getString(1);
				pstmt1 = conn.prepareStatement(sqlBuilder.getQdiiSetCodeSql(group));
				pstmt1.setString(1, portCode);
				rs1 = pstmt1.executeQuery();
				if (rs1.next()) {
					list.add(setInfo(portCode, String.valueOf(rs1.getInt(1)), year, group));
				}
				closeResultSetFinal(rs1);
				closeStatementFinal(pstmt1);
			}
			return list;
		} catch (Exception ex) {
			throw new DataAccessException("查询QDII账套失败：" + ex.getMessage(), ex);
		} finally {
			closeResultSetFinal(rs, rs1);
			closeStatementFinal(pstmt, pstmt1);
			DBConnection.closeConn(conn);
		}
	}

	private static FSetInfo setInfo(String portCode, String setCode, int year, String group) {
		FSetInfo info = new FSetInfo();
		info.setfSETID(portCode);
		info.setfSETCODE(setCode);
		info.setfYEAR(year);
		info.setfASSETGROUPCODE(group);
		return info;
	}

	/** Subjects of the sets: V2.5 from the subject table, QDII from the year's valuation reports. */
	public List<OldKmb> getDataFromOtherDB(int year, String portCode, DbLink dbLink, List<FSetInfo> fSetInfoList) {
		List<OldKmb> list = new ArrayList<OldKmb>();
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = DBConnection.getInstance().getConnection(dbLink);
			for (FSetInfo set : fSetInfoList) {
				String group = set.getfASSETGROUPCODE();
				boolean qdii = group != null && group.length() > 0;
				if (qdii) {
					pstmt = conn.prepareStatement(sqlBuilder.getQdiiKmSql(group));
					pstmt.setString(1, set.getfSETCODE());
					pstmt.setDate(2, new java.sql.Date(DateUtil.toDate(year + "-01-01").getTime()));
					pstmt.setDate(3, new java.sql.Date(DateUtil.toDate((year + 1) + "-01-01").getTime()));
				} else {
					pstmt = conn.prepareStatement(sqlBuilder.getOldKmSql(year, set.getfSETCODE()));
				}
				rs = pstmt.executeQuery();
				while (rs.next()) {
					OldKmb kmb = new OldKmb();
					kmb.setfYEAR(year);
					kmb.setfSETID(portCode);
					kmb.setfSETCODE(String.valueOf(Integer.parseInt(set.getfSETCODE())));
					kmb.setfACCTCODE(rs.getString(1) == null ? null : rs.getString(1).trim());
					kmb.setfACCTNAME(rs.getString(2));
					kmb.setfACCTATTR(rs.getString(3));
					if (!qdii) {
						kmb.setfACCTPARENT(rs.getString(4));
						kmb.setfCURCODE(rs.getString(5));
					}
					list.add(kmb);
				}
				closeResultSetFinal(rs);
				closeStatementFinal(pstmt);
			}
			return list;
		} catch (Exception ex) {
			throw new DataAccessException("抓取科目失败：" + ex.getMessage(), ex);
		} finally {
			closeResultSetFinal(rs);
			closeStatementFinal(pstmt);
			DBConnection.closeConn(conn);
		}
	}

	/** Work on one connection of the pool. */
	private interface Work<T> {
		T run(Connection conn) throws Exception;
	}

	/** Reads the current row of a query. */
	private interface RowReader<T> {
		T read(ResultSet rs) throws SQLException;
	}

	/** Runs the work in one transaction of a pool connection, rolled back when it fails. */
	private <T> T inTransaction(String failText, Work<T> work) {
		Connection conn = null;
		boolean bTrans = false;
		try {
			conn = loadNewConnection();
			conn.setAutoCommit(false);
			bTrans = true;
			T result = work.run(conn);
			conn.commit();
			conn.setAutoCommit(true);
			bTrans = false;
			return result;
		} catch (Exception ex) {
			throw new DataAccessException(failText + "：" + ex.getMessage(), ex);
		} finally {
			endTransFinal(conn, bTrans);
			releaseConnection(conn);
		}
	}

	/** The rows of a query on a pool connection, the values bound in order. */
	private <T> List<T> query(String failText, String sql, RowReader<T> reader, Object... values) {
		List<T> list = new ArrayList<T>();
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = loadNewConnection();
			pstmt = conn.prepareStatement(sql);
			for (int i = 0; i < values.length; i++) {
				pstmt.setObject(i + 1, values[i]);
			}
			rs = pstmt.executeQuery();
			while (rs.next()) {
				list.add(reader.read(rs));
			}
			return list;
		} catch (Exception ex) {
			throw new DataAccessException(failText + "：" + ex.getMessage(), ex);
		} finally {
			closeResultSetFinal(rs);
			closeStatementFinal(pstmt);
			releaseConnection(conn);
		}
	}

	/** Replaces the portfolio's grabbed subjects of the year. */
	public void saveKMData(int year, String portCode, List<OldKmb> oldKMList) {
		inTransaction("保存科目失败", conn -> {
			try (PreparedStatement del = conn.prepareStatement(sqlBuilder.getDelOdKmSql())) {
				del.setInt(1, year);
				del.setString(2, portCode);
				del.executeUpdate();
			}
			try (PreparedStatement ins = conn.prepareStatement(sqlBuilder.getInsOdKmSql())) {
				for (OldKmb kmb : oldKMList) {
					ins.setInt(1, year);
					ins.setString(2, portCode);
					ins.setString(3, kmb.getfSETCODE());
					ins.setString(4, kmb.getfACCTCODE());
					ins.setString(5, kmb.getfACCTNAME());
					ins.setString(6, kmb.getfACCTATTR());
					ins.addBatch();
				}
				return ins.executeBatch();
			}
		});
	}

	/**
	 * QDII valuation reports carry alarm/notice items (报警/提示项目) besides the subjects; the day's
	 * items of the imported valuation table that the subject map lacks are mapped onto themselves.
	 */
	public void saveQDIIDataIntoMap(FSetInfo fSetInfo, int year, String date) {
		String port = fSetInfo.getfSETID();
		inTransaction("保存QDII提示项目失败", conn -> {
			try (PreparedStatement pstmt = conn.prepareStatement(sqlBuilder.getQdiiItemSql())) {
				pstmt.setString(1, "GZ" + port + ".DBF");
				pstmt.setDate(2, new java.sql.Date(DateUtil.toDate(date).getTime()));
				pstmt.setInt(3, year);
				pstmt.setString(4, port);
				try (ResultSet rs = pstmt.executeQuery();
						PreparedStatement ins = conn.prepareStatement(sqlBuilder.getInsMapSql())) {
					while (rs.next()) {
						NewKmb self = new NewKmb();
						self.setC_KM_CODE(rs.getString(1));
						self.setC_KM_NAME(rs.getString(2));
						OldKmb item = new OldKmb();
						item.setfYEAR(year);
						item.setfSETID(port);
						item.setfACCTCODE(rs.getString(1));
						item.setfACCTNAME(rs.getString(2));
						bindMap(conn, ins, item, self);
						ins.addBatch();
					}
					return ins.executeBatch();
				}
			}
		});
	}

	/** Grabbed subjects of the year and portfolio without a map row. */
	public List<OldKmb> getUnMappedOldKmb(int year, String portCode) {
		return queryOldKmb(sqlBuilder.getUnMappedOldKmbSql(), year, portCode);
	}

	/** The same old subject code in every portfolio and/or year. */
	public List<OldKmb> getOldKmbByAcctCode(OldKmb kmb, boolean allPort, boolean allYear) {
		List<Object> values = new ArrayList<Object>();
		values.add(kmb.getfACCTCODE());
		if (!allPort) {
			values.add(kmb.getfSETID());
		}
		if (!allYear) {
			values.add(kmb.getfYEAR());
		}
		return queryOldKmb(sqlBuilder.getOldKmbByAcctCodeSql(allPort, allYear), values.toArray());
	}

	private List<OldKmb> queryOldKmb(String sql, Object... values) {
		return query("查询失败", sql, rs -> {
			OldKmb kmb = new OldKmb();
			kmb.setfYEAR(rs.getInt("fyear"));
			kmb.setfSETID(rs.getString("fsetid"));
			kmb.setfSETCODE(rs.getString("fsetcode"));
			kmb.setfACCTCODE(rs.getString("facctcode"));
			kmb.setfACCTNAME(rs.getString("facctname"));
			kmb.setfACCTATTR(rs.getString("facctattr"));
			return kmb;
		}, values);
	}

	/** Maps each old subject onto the new subject, replacing its earlier map row. */
	public void saveMappingKmb(List<OldKmb> list, NewKmb newKmb) {
		inTransaction("保存科目映射失败", conn -> {
			try (PreparedStatement del = conn.prepareStatement(sqlBuilder.getDelMapSql());
					PreparedStatement ins = conn.prepareStatement(sqlBuilder.getInsMapSql())) {
				for (OldKmb kmb : list) {
					del.setString(1, kmb.getfACCTCODE());
					del.setInt(2, kmb.getfYEAR());
					del.setString(3, kmb.getfSETID());
					del.executeUpdate();
					bindMap(conn, ins, kmb, newKmb);
					ins.executeUpdate();
				}
				return null;
			}
		});
	}

	/** Binds a map row of the old subject onto the new one, with the next map row id. */
	private void bindMap(Connection conn, PreparedStatement ins, OldKmb kmb, NewKmb newKmb) throws SQLException {
		int i = 1;
		ins.setString(i++, getSequenceNextNumber(conn, "SEQU_MD_KM_MAP"));
		ins.setString(i++, kmb.getfACCTCODE());
		ins.setString(i++, kmb.getfACCTNAME());
		ins.setString(i++, kmb.getfACCTATTR());
		ins.setInt(i++, kmb.getfYEAR());
		ins.setString(i++, kmb.getfSETID());
		ins.setString(i++, newKmb.getC_KM_CODE());
		ins.setString(i++, newKmb.getC_KM_NAME());
		ins.setString(i++, newKmb.getC_DV_KM_CLS());
		ins.setString(i++, newKmb.getC_DTA_CODE());
		ins.setString(i++, newKmb.getC_DV_ISSUE_MODE());
		ins.setString(i++, newKmb.getC_DV_VAR_DUR());
		ins.setString(i++, newKmb.getC_DV_INVEST_CLS());
		ins.setString(i++, newKmb.getC_DV_ACC_TYPE());
		ins.setString(i++, newKmb.getC_DC_CODE());
		ins.setString(i++, newKmb.getC_DV_FEE_TYPE());
		ins.setString(i++, newKmb.getC_DV_JD_WAY());
		ins.setString(i++, newKmb.getC_PLAN_CODE());
	}

	/** The portfolio's check plans, comma-separated ("" if none). */
	public String getPlanCodes(String portCode) {
		StringBuffer buf = new StringBuffer();
		for (String plan : query("查询方案失败", sqlBuilder.getPlanCodesSql(), rs -> rs.getString(1), portCode)) {
			buf.append(buf.length() > 0 ? "," : "").append(plan);
		}
		return buf.toString();
	}

	/** Subjects of the comma-separated plans. */
	public List<NewKmb> getNewKmbByPlanCode(String planCodes) {
		if (planCodes == null || planCodes.trim().length() == 0) {
			return new ArrayList<NewKmb>();
		}
		String[] plans = planCodes.split(",");
		for (int i = 0; i < plans.length; i++) {
			plans[i] = plans[i].trim();
		}
		return query("查询新科目失败", sqlBuilder.getNewKmbByPlanCodeSql(plans.length), rs -> {
			NewKmb kmb = new NewKmb();
			kmb.setC_KM_CODE(rs.getString("c_km_code"));
			kmb.setC_KM_NAME(rs.getString("c_km_name"));
			kmb.setC_KM_CODE_P(rs.getString("c_km_code_p"));
			kmb.setC_PLAN_CODE(rs.getString("c_plan_code"));
			kmb.setC_DTA_CODE(rs.getString("c_dta_code"));
			kmb.setC_DV_ISSUE_MODE(rs.getString("c_dv_issue_mode"));
			kmb.setC_DV_VAR_DUR(rs.getString("c_dv_var_dur"));
			kmb.setC_DV_INVEST_CLS(rs.getString("c_dv_invest_cls"));
			kmb.setC_DV_ACC_TYPE(rs.getString("c_dv_acc_type"));
			kmb.setC_DV_FEE_TYPE(rs.getString("c_dv_fee_type"));
			kmb.setC_DV_JD_WAY(rs.getString("c_dv_jd_way"));
			kmb.setC_DC_CODE(rs.getString("c_dc_code"));
			return kmb;
		}, (Object[]) plans);
	}
	/** Removes the map rows of the old subjects onto the new subject (every port/year if asked). */
	public int[] delMappedKmb(List<OldKmb> oldKmbs, NewKmb newKmb, boolean allPort, boolean allYear) {
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = loadNewConnection();
			pstmt = conn.prepareStatement(sqlBuilder.getDelMappedSql(allPort, allYear));
			for (OldKmb kmb : oldKmbs) {
				int i = 1;
				pstmt.setString(i++, kmb.getfACCTCODE());
				pstmt.setString(i++, newKmb.getC_KM_CODE());
				if (!allPort) {
					pstmt.setString(i++, kmb.getfSETID());
				}
				if (!allYear) {
					pstmt.setInt(i++, kmb.getfYEAR());
				}
				pstmt.addBatch();
			}
			return pstmt.executeBatch();
		} catch (Exception ex) {
			throw new DataAccessException("删除科目映射失败：" + ex.getMessage(), ex);
		} finally {
			closeStatementFinal(pstmt);
			releaseConnection(conn);
		}
	}

	/**
	 * Stores each (new code, old code) pair of the list as ignored for the year and the row's
	 * portfolio; with isAllPort/isAllYear for every portfolio/year of the subject map.
	 */
	public int[] addKmIgnoreRelation(String year, String isLrAcct, List<CwHd> ignoreList, boolean allPort, boolean allYear) {
		return inTransaction("保存忽略科目失败", conn -> {
			try (PreparedStatement scope = conn.prepareStatement(sqlBuilder.getMapPortYearSql(allPort, allYear));
					PreparedStatement del = conn.prepareStatement(sqlBuilder.getDelIgnoreSql());
					PreparedStatement ins = conn.prepareStatement(sqlBuilder.getInsIgnoreSql())) {
				for (CwHd row : ignoreList) {
					String port = row.getC_PORT_CODE() != null ? row.getC_PORT_CODE() : row.getC_PORT_NAME();
					List<String[]> targets = new ArrayList<String[]>();
					if (allPort || allYear) {
						int i = 1;
						if (!allPort) {
							scope.setString(i++, port);
						}
						if (!allYear) {
							scope.setInt(i++, Integer.parseInt(year));
						}
						try (ResultSet rs = scope.executeQuery()) {
							while (rs.next()) {
								targets.add(new String[] { rs.getString(1), rs.getString(2) });
							}
						}
					} else {
						targets.add(new String[] { port, year });
					}
					for (String[] t : targets) {
						del.setString(1, row.getC_KM_CODE());
						del.setString(2, row.getC_KM_CODE2());
						del.setString(3, t[1]);
						del.setString(4, t[0]);
						del.executeUpdate();
						ins.setString(1, row.getC_KM_CODE());
						ins.setString(2, row.getC_KM_CODE2());
						ins.setString(3, t[1]);
						ins.setString(4, t[0]);
						ins.setString(5, isLrAcct);
						ins.addBatch();
					}
				}
				return ins.executeBatch();
			}
		});
	}

	/**
	 * Clears the ignore list of the year (of every year with isAllYear) for the P/L flag; -1 when
	 * done, 0 when the delete failed. The list is not kept per portfolio here, so isAllPort
	 * changes nothing.
	 */
	public int removeKmIgnoreRelation(String year, String isLrAcct, boolean allPort, boolean allYear) {
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = loadNewConnection();
			pstmt = conn.prepareStatement(sqlBuilder.getClearIgnoreSql(allYear));
			pstmt.setString(1, isLrAcct);
			if (!allYear) {
				pstmt.setString(2, year);
			}
			pstmt.executeUpdate();
			return -1;
		} catch (Exception ex) {
			logger.log("清空忽略科目失败", ex);
			return 0;
		} finally {
			closeStatementFinal(pstmt);
			releaseConnection(conn);
		}
	}

	/** The ignored pairs of the year and P/L flag, as CwHd (c_KM_CODE, c_KM_CODE2, c_PORT_CODE). */
	/** The ignored pairs of the year and P/L flag, as CwHd (c_KM_CODE, c_KM_CODE2, c_PORT_CODE). */
	public List<CwHd> getKmIgnoreRelation(String year, String isLrAcct) {
		return query("查询忽略科目失败", sqlBuilder.getIgnoreSql(), rs -> {
			CwHd row = new CwHd();
			row.setC_KM_CODE(rs.getString(1));
			row.setC_KM_CODE2(rs.getString(2));
			row.setC_PORT_CODE(rs.getString(3));
			return row;
		}, year, isLrAcct);
	}
}
