/*
 * Copies one portfolio's accounting data for one date from a source database reached through a
 * DbLink into the tables t_d_od_gz (valuation rows) and t_d_od_ye (opening balances and
 * month-to-date balances) on a connection from DbPoolFactory. Each public do* method opens the
 * source connection and resolves the portfolio's set code from lsetlist, returning without writing
 * anything when none is found. It then builds source SQL whose table names embed the set code (and
 * the year), and drives a writer inner class in a fixed order: construct, delete old rows, add
 * batch rows, executeBatch. executeBatch commits the delete and the inserts together and closes
 * the writer's connection. HandleDiffDB picks Oracle or SQL Server syntax for source-side SQL, and
 * missing-table errors from either database are rethrown as SQLSyntaxErrorException naming the
 * table.
 */
package com.brabelor.elecreco.zwhd.vb.admin;

import com.brabelor.framework.api.common.co.DbLink;
import com.brabelor.framework.api.logger.LogManager;
import com.brabelor.framework.api.logger.Logger;
import com.brabelor.framework.db.DbPoolFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Statement;
import java.text.DecimalFormat;

import tools.db.DBConnection;

public class DataCheckForV25 {

	/**
	 * Lazily created shared instance returned by getInstance; the class keeps no per-call state
	 * apart from the logger, so every call works on its own connections.
	 */
	private static DataCheckForV25 dataCheckForV25 = null;

	/**
	 * Creates the instance on the first call and returns the same object afterwards.
	 */
	public static DataCheckForV25 getInstance() throws Exception {
		if (dataCheckForV25 == null) {
			dataCheckForV25 = new DataCheckForV25();
		}
		return dataCheckForV25;
	}

	/**
	 * Looks up fsetcode for the portfolio id in lsetlist on the source connection and returns it
	 * zero-padded to three digits, or "" when no row matches. Callers treat "" as "nothing to
	 * copy". Only the first row is used if several match.
	 */
	private String getSetCode(Connection conn, String portCode)
			throws Exception {
		PreparedStatement st = null;
		ResultSet rs = null;
		String setCode = "";
		try {
			String sql = "select fsetcode from lsetlist where fsetid=?";
			st = conn.prepareStatement(sql);
			st.setString(1, portCode);
			rs = st.executeQuery();
			// DecimalFormat("000") pads to at least three digits: fsetcode 7 gives "007" and 1234
			// stays "1234". The padded form is what the a<setCode>jjhzgzb and A<year><setCode>...
			// table names expect.
			if (rs.next()) {
				int n = rs.getInt(1);
				DecimalFormat df = new DecimalFormat("000");
				setCode = df.format(n);
			}
		} catch (SQLException ex) {
			throw ex;
		} finally {
			DBConnection.closeResultSet(rs);
			DBConnection.closeStatement(st);
		}
		return setCode;
	}
	/**
	 * QDII相关方法
	 * @param conn 普通条线的连接
	 * @param portCode 组合代码
	 * @return 成功返回设置代,平台的账套号;资产分组代码
	 * @throws Exception
	 */
	private String getSetCodeQdii(Connection conn, String portCode)
			throws Exception {
		Statement st = null;
		ResultSet rs = null;
		PreparedStatement st1 = null;
		ResultSet rs1 = null;
		String setCode = "";
		try {
			// Tries each asset group in turn, querying that group's own portfolio table, until one
			// maps the portfolio to a set. If no group matches, setCode stays "" and doGZBQdii
			// returns early.
			String sql = "select distinct fassetgroupcode from tb_sys_assetgroup";
			st = conn.createStatement();
			rs = st.executeQuery(sql);
			while (rs.next()) {
				// The table name is built from the group code, so each asset group has its own
				// tb_<group>_para_portfolio table. Only the portfolio code is bound as a
				// parameter.
				sql = "select distinct b.fsetcode from tb_"+rs.getString("fassetgroupcode")+"_para_portfolio a, lsetlist b" +
						" where a.fassetcode = b.fsetid " +
						" and a.fportcode = ?";
				st1 = conn.prepareStatement(sql);
				st1.setString(1, portCode);
				rs1 = st1.executeQuery();
				if (rs1.next()) {
					//得出组合所属的账套号和资产分组代码
					setCode = String.valueOf(rs1.getInt("FSETCODE"))+";"+rs.getString("fassetgroupcode");
					// The first group that yields a row wins. rs1 and st1 are then left open for
					// the finally block to close.
					break;
				}
				// Closes this group's query before the next loop pass replaces st1 and rs1 with a
				// new statement.
				DBConnection.closeResultSet(rs1);
				DBConnection.closeStatement(st1);
			}
		} catch (SQLException ex) {
			throw ex;
		} finally {
			DBConnection.closeResultSet(rs);
			DBConnection.closeResultSet(rs1);
			DBConnection.closeStatement(st);
			DBConnection.closeStatement(st1);
		}
		return setCode;
	}
	/**
	 * Used only at debug level, to record each generated source or target query before it runs.
	 */
	private Logger logger = LogManager.getLogger(this.getClass());

	/**
	 * 从基金中间层将估值表的数据
	 * 抽取出来，存储到V4.0中间层对应的之中
	 * @throws Exception 
	 */
	public void doGZB(String portCode, String date, DbLink dbLink)
				throws Exception {
		Connection conn25 = null;
		PreparedStatement pstm = null;
		String setCode = "";
		ResultSet rs = null;
		StringBuffer sb = new StringBuffer();
		HandleDiffDB handleGZB = null;
		try {
			handleGZB = new HandleDiffDB();
			// Must run before any SQL is built, because TO_DATE, NVL and Day depend on the
			// database type recorded from the link.
			handleGZB.setIsOracle(dbLink);
			conn25 = DBConnection.getInstance().getConnection(dbLink);
			// Autocommit is turned off on the source link, but the only statements run on conn25
			// here are reads.
			conn25.setAutoCommit(false);
			setCode = getSetCode(conn25, portCode);
			// An empty set code means lsetlist has no row for this portfolio. The method then
			// returns before the target rows are deleted, so existing data stays untouched.
			if (setCode.equals("")) {
				return;
			}

			sb.append("select a.fdate,a.Fkmbm,a.fkmmc,a.fhqjg,a.fhqbz,");
			sb.append(" a.fzqsl,a.fzqcb,a.fzqsz,a.fgz_zz,a.fcb_jz_bl,");
			sb.append("a.fsz_jz_bl,a.ftpxx,a.fqyxx,?,");
			// The select returns exactly the 19 values the GZB insert expects, in the same order.
			// There are 13 source columns, then the bound path, fdate again as d_date, user
			// 'sysdbo', adjust 0, path type 'H' and cfg code 'GZB'. Adding or removing a column
			// here requires the same change in GZB's insert and in addBatch2GZB.
			sb.append("fdate,'sysdbo',0,'H','GZB' from a" + setCode
					+ "jjhzgzb a ");
			// The date arrives as a "yyyy-MM-dd" string. On Oracle it is converted with TO_DATE;
			// on SQL Server it stays a style-120 character string compared with fdate.
			sb.append(" where a.fdate="+handleGZB.TO_DATE("?"));

			String sql = sb.toString();
			logger.debug("查询估值表[" + sql + "]");
			pstm = conn25.prepareStatement(sql);
			// The path is "GZ" + portCode + ".DBF". For portCode "000123" this gives
			// "GZ000123.DBF", and substr(c_path,3,6) in delGZB yields "000123". The delete
			// therefore matches rows only when portCode is exactly six characters long.
			pstm.setString(1, "GZ" + portCode + ".DBF");
			pstm.setString(2, date);
			rs = pstm.executeQuery();

			// The target delete, insert and commit all run on GZB's own pool connection. The
			// delete is committed only together with the new rows in executeBatch, or rolled back
			// if writing fails.
			GZB gzb = new GZB();
			gzb.delGZB(date, portCode);
			gzb.addBatch2GZB(rs);
			gzb.executeBatch();

		} catch (Exception ex) {
			// Translates known missing-table messages. On SQL Server, a message containing "对象名
			// 'a007jjhzgzb' 无效。" is cut from "对象名" onward and the wrapper text removed, leaving
			// "a007jjhzgzb". The replaceAll patterns are regular expressions, so the trailing "."
			// matches any one character. Other exceptions are rethrown unchanged.
			if (ex.getMessage() != null && ex.getMessage().startsWith("ORA-00942: 表或视图不存在")) {
				throw new SQLSyntaxErrorException("表不存在：oracle库.a"+setCode+"jjhzgzb不存在");
			} else if (ex.getMessage() != null && ex.getMessage().indexOf("对象名") >= 0 && ex.getMessage().indexOf("无效") >= 0) {
				throw new SQLSyntaxErrorException("表不存在：sqlserver库."+ex.getMessage().substring(ex.getMessage().indexOf("对象名")).replaceAll("对象名 '", "").replaceAll("' 无效.", "")+"不存在");
			} else {
			throw ex;
			}
		} finally {
			DBConnection.closeResultSet(rs);
			DBConnection.closeStatement(pstm);
			DBConnection.closeConn(conn25);
		}
	}
	
	/**
	 * 把QDII的估值数据搬到V4的GZB中
	 * @param portCode
	 * @param date
	 * @param dbLink
	 * @throws Exception
	 */
	public void doGZBQdii(String portCode, String date, DbLink dbLink)
				throws Exception {
		Connection conn40 = null;
		PreparedStatement pstm = null;
		String setCode = "";
		ResultSet rs = null;
		StringBuffer sb = new StringBuffer();
		HandleDiffDB handleGZB = null;
		try {
			handleGZB = new HandleDiffDB();
			handleGZB.setIsOracle(dbLink);
			conn40 = DBConnection.getInstance().getConnection(dbLink);
			conn40.setAutoCommit(false);
			// Here the set code comes back as "<fsetcode>;<asset group>", for example "12;G1". The
			// number is not zero-padded, and both parts are split out below.
			setCode = getSetCodeQdii(conn40, portCode);
			if (setCode.equals("")) {
				return;
			}

			sb.append("select a.fdate,a.facctcode,a.facctname,a.fexchangerate,a.facctdetail,");
			sb.append(" a.famount,a.fstandardmoneycost,a.fstandardmoneymarketvalue,a.fcost,a.fstandardmoneycosttonetratio,");
			sb.append("a.fstandardmoneymarketvaluetorat,a.fcurcode,a.facctclass,?,");
			// The valuation table is chosen by the asset-group part of the set code, giving
			// tb_<group>_rep_guessvalue.
			sb.append("fdate,'V4.0',0,'H','GZB' from tb_"+setCode.split(";")[1]+"_rep_guessvalue a ");
			sb.append(" where a.fdate="+handleGZB.TO_DATE("?"));
			sb.append(" and a.fportcode = ?");
			String sql = sb.toString();
			logger.debug("查询估值表[" + sql + "]");
			pstm = conn40.prepareStatement(sql);
			pstm.setString(1, "GZ" + portCode + ".DBF");
			pstm.setString(2, date);
			// The portfolio column of the source table is matched against the numeric set code
			// resolved for this portfolio, not against portCode itself.
			pstm.setString(3, setCode.split(";")[0]);
			rs = pstm.executeQuery();

			// QDII rows go to the same t_d_od_gz target through the same delete-then-insert path
			// as doGZB. The user column is 'V4.0' here instead of 'sysdbo'.
			GZB gzb = new GZB();
			gzb.delGZB(date, portCode);
			gzb.addBatch2GZB(rs);
			gzb.executeBatch();

		} catch (Exception ex) {
			if (ex.getMessage() != null && ex.getMessage().startsWith("ORA-00942: 表或视图不存在")) {
				throw new SQLSyntaxErrorException("表不存在：oracle库.a"+setCode+"jjhzgzb不存在");
			} else if (ex.getMessage() != null && ex.getMessage().indexOf("对象名") >= 0 && ex.getMessage().indexOf("无效") >= 0) {
				throw new SQLSyntaxErrorException("表不存在：sqlserver库."+ex.getMessage().substring(ex.getMessage().indexOf("对象名")).replaceAll("对象名 '", "").replaceAll("' 无效.", "")+"不存在");
			} else {
			throw ex;
			}
		} finally {
			DBConnection.closeResultSet(rs);
			DBConnection.closeStatement(pstm);
			DBConnection.closeConn(conn40);
		}
	}

	/**
	 * Single-use writer for t_d_od_gz that holds one pool connection and one insert statement. The
	 * call order must be delGZB, then addBatch2GZB, then executeBatch, because executeBatch closes
	 * both the statement and the connection.
	 */
	class GZB {
		private PreparedStatement pstm1 = null;

		private Connection conn = null;

		public GZB() throws Exception {
			StringBuffer sb = new StringBuffer();
			sb.append("insert into t_d_od_gz(");
			sb.append(" ffdate,a0,a1,a2,a3,n_amount,n_orit_cost,n_orit_mv,a7,a8,a9,a10,a11,");
			sb.append("c_path,d_date,c_user,/*c_hday_code,*/n_adjust,");
			sb.append("c_path_type,c_cfg_code)");
			sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			// Autocommit is off, so the delete and all batched inserts form one transaction on
			// this connection.
			conn = DbPoolFactory.getInstance().getPool().getConnection();
			conn.setAutoCommit(false);
			pstm1 = conn.prepareStatement(sb.toString());
		}

		public void delGZB(String date, String portCode)
				throws SQLException {
			PreparedStatement st = null;
			try {
				// Removes every t_d_od_gz row for the date and the six-character portfolio code,
				// whatever its cfg code. A rerun for the same day therefore replaces rather than
				// duplicates rows.
				st = conn.prepareStatement("delete from t_d_od_gz where d_date=to_date(?,'yyyy-MM-dd')"
								+ " and substr(c_path,3,6)=?");
				st.setString(1, date);
				st.setString(2, portCode);
				st.execute();
			} catch (SQLException ex) {
				conn.rollback();
				DBConnection.closeConn(conn);
				throw ex;
			} finally {
				DBConnection.closeStatement(st);

			}
		}

		/**
		 * Copies each source row into the insert by position. Slots 1 and 15 are dates, 17 is an
		 * int, and the rest are passed as strings, including numeric source columns. An empty
		 * result set adds nothing, and executeBatch still commits the delete.
		 */
		public void addBatch2GZB(ResultSet rs) throws SQLException {
			int i = 1, j = 1;
			try {
			while (rs.next()) {
				pstm1.setDate(i++, rs.getDate(j++));
				pstm1.setString(i++, rs.getString(j++));
				pstm1.setString(i++, rs.getString(j++));
				pstm1.setString(i++, rs.getString(j++));
				pstm1.setString(i++, rs.getString(j++));
				pstm1.setString(i++, rs.getString(j++));
				pstm1.setString(i++, rs.getString(j++));
				pstm1.setString(i++, rs.getString(j++));
				pstm1.setString(i++, rs.getString(j++));
				pstm1.setString(i++, rs.getString(j++));
				pstm1.setString(i++, rs.getString(j++));
				pstm1.setString(i++, rs.getString(j++));
				pstm1.setString(i++, rs.getString(j++));
				pstm1.setString(i++, rs.getString(j++));
				pstm1.setDate(i++, rs.getDate(j++));
				pstm1.setString(i++, rs.getString(j++));
				pstm1.setInt(i++, rs.getInt(j++));
				pstm1.setString(i++, rs.getString(j++));
				pstm1.setString(i++, rs.getString(j++));
				pstm1.addBatch();
				// Resets both column counters so the next row binds from slot 1 again.
				i = j = 1;
			}
			} catch (SQLException ex) {
				// On a read or bind failure, the pending delete is rolled back and the connection
				// closed. The writer cannot be used after this.
				conn.rollback();
				DBConnection.closeConn(conn);
				throw ex;
			}
		}

		public int[] executeBatch() throws SQLException {
			try {
				// Runs all queued inserts, then commits them together with the earlier delete. The
				// array holds one update count per batched row.
				int[] is = pstm1.executeBatch();
				conn.commit();
				conn.setAutoCommit(true);
				return is;
			} catch (SQLException ex) {
				conn.rollback();
				throw ex;
			} finally {
				// Always closes the statement and connection, whether or not the batch succeeded,
				// so a GZB instance serves a single run.
				pstm1.clearBatch();
				DBConnection.closeStatement(pstm1);
				DBConnection.closeConn(conn);
			}
		}
	}

	/**
	 * Rebuilds month-to-date balances for the portfolio. The YEB work runs in four steps:
	 * tempStatistics fills tmpBalBal from vouchers and last month's balances, delYEB removes old
	 * 'YE' rows, addBatch2YEB copies tmpBalBal into the insert batch, and executeBatch commits.
	 * All of these writes happen on YEB's pool connection.
	 */
	public void doYEB(String portCode, String date, DbLink dbLink)
			throws Exception {
		Connection conn25 = null;
		String setCode = "";
		HandleDiffDB handleYEB = null;
		try {
			handleYEB = new HandleDiffDB();
			handleYEB.setIsOracle(dbLink);
			conn25 = DBConnection.getInstance().getConnection(dbLink);
			conn25.setAutoCommit(false);
			setCode = getSetCode(conn25, portCode);
			if (setCode.equals("")) {
				return;
			}
			// The order matters. addBatch2YEB reads tmpBalBal, which tempStatistics fills earlier
			// in the same uncommitted transaction on YEB's connection.
			YEB yeb = new YEB();
			yeb.tempStatistics(handleYEB, setCode, conn25, portCode, date, dbLink);
			yeb.delYEB(date, portCode);
			yeb.addBatch2YEB(portCode, setCode, date);
			yeb.executeBatch();
		} catch (Exception ex) {
			throw ex;
		} finally {
			DBConnection.closeConn(conn25);
		}
	}

	// 把期初余额表的信息结转到v4.0
	public void doQCS(String portCode, String date, DbLink dbLink)
			throws Exception {
		Connection conn25 = null;
		PreparedStatement pstm = null;
		String setCode = "";
		ResultSet rs = null;
		StringBuffer sb = new StringBuffer();
		// The date must be "yyyy-MM-dd". Integer.parseInt on the year part drops any leading zeros
		// before it is used in the table names.
		String[] time = date.split("-");
		String year = String.valueOf(Integer.parseInt(time[0]));
		String month = time[1];
		// Strips one leading zero, so "03" becomes "3", before the previous month is computed
		// below.
		if (month.startsWith("0"))
			month = month.substring(1);
		HandleDiffDB handleQCS = null;
		try {
			handleQCS = new HandleDiffDB();
			handleQCS.setIsOracle(dbLink);
			conn25 = DBConnection.getInstance().getConnection(dbLink);
			conn25.setAutoCommit(false);
			setCode = getSetCode(conn25, portCode);
			if (setCode.equals("")) {
				return;
			}

			// The first a.FEndBal, and later FBEndBal and FAEndBal, fill the three opening columns in t_d_od_ye,
			// so last month's closing balance becomes this period's opening. Together with the
			// constants that makes 29 columns, matching the QCS insert.
			sb.append("select a.fmonth,a.facctcode,b.facctname,a.fcurcode,a.FEndBal,");
			sb.append(" a.fdebit,a.fcredit,a.faccdebit,a.facccredit,a.fendbal,");
			sb.append("a.FBEndBal,a.fbdebit,a.fbcredit,a.fbaccdebit,a.fbacccredit,");
			sb.append("a.fbendbal,a.FAEndBal,a.fadebit,a.facredit,a.faaccdebit,a.faacccredit,");
			sb.append("a.faendbal,a.fisdetail,");
			sb.append("?," + handleQCS.TO_DATE("?")
					+ ",'sysdbo',0,'H','QCS' from a" + year + setCode
					+ "LBalance a ");
			sb.append(" left join a" + year + setCode + "laccount b");
			sb.append(" on a.facctcode = b.facctcode ");
			// Reads the closing balances of the month before the target date. A date in month "03"
			// selects fmonth '2', and a January date selects fmonth '0'.
			sb.append(" where a.fmonth='" + (Integer.valueOf(month) - 1) + "'");
			// Accounts whose three closing balances are all zero are skipped, so they get no
			// opening row.
			sb.append(" and (a.FEndBal <> 0 or a.FBEndBal <> 0 or a.FAEndBal <> 0)");
			String sql = sb.toString();
			logger.debug("查询期初余额表[" + sql + "]");
			pstm = conn25.prepareStatement(sql);
			// Opening-balance rows are tagged with path "QC" + portCode + ".DBF". Their date
			// placeholder is converted on the source side with HandleDiffDB.TO_DATE.
			pstm.setString(1, "QC" + portCode + ".DBF");
			pstm.setString(2, date);
			rs = pstm.executeQuery();

			// Follows the same construct, delete, batch, commit sequence as GZB, but targets
			// t_d_od_ye rows with cfg code 'QCS'.
			QCS qcs = new QCS();
			qcs.delQCS(date, portCode);
			qcs.addBatch2QCS(rs);
			qcs.executeBatch();

		} catch (Exception ex) {
			if (ex.getMessage() != null && ex.getMessage().startsWith("ORA-00942: 表或视图不存在")) {
				throw new SQLSyntaxErrorException("表不存在：oracle库.a"+year+setCode+"LBalance不存在");
			} else if (ex.getMessage() != null && ex.getMessage().indexOf("对象名") >= 0 && ex.getMessage().indexOf("无效") >= 0) {
				throw new SQLSyntaxErrorException("表不存在：sqlserver库."+ex.getMessage().substring(ex.getMessage().indexOf("对象名")).replaceAll("对象名 '", "").replaceAll("' 无效.", "")+"不存在");
			} else {
			throw ex;
			}
		} finally {
			DBConnection.closeResultSet(rs);
			DBConnection.closeStatement(pstm);
			DBConnection.closeConn(conn25);
		}
	}

	/**
	 * Single-use writer for opening-balance rows in t_d_od_ye. Its insert has 29 columns in the
	 * same layout YEB uses, so the two writers share the table and are told apart by C_CFG_CODE.
	 */
	class QCS {
		private PreparedStatement pstm1 = null;

		private Connection conn = null;

		public QCS() throws Exception {
			StringBuffer sb = new StringBuffer();
			sb.append("insert into t_d_od_ye(");
			sb.append("fmonth,facctcode ,facctname,fcurcode,fstartbal,fdebit,");
			sb.append("fcredit,faccdebit,facccredit,fendbal,fbstartbal,fbdebit,");
			sb.append("fbcredit,fbaccdebit,fbaccredit,fbendbal,fastartbal,");
			sb.append("fadebit,facredit,faaccdebit,faaccredit,faendbal,fisdetail,");
			sb.append("C_PATH,D_DATE,C_USER,N_ADJUST,C_PATH_TYPE,C_CFG_CODE)");
			sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			conn = DbPoolFactory.getInstance().getPool().getConnection();
			conn.setAutoCommit(false);
			pstm1 = conn.prepareStatement(sb.toString());
		}

		public void delQCS(String date, String portCode)
				throws SQLException {
			PreparedStatement st = null;
			try {
				// Unlike the GZB delete, this one is limited to cfg code 'QCS', so month-to-date
				// 'YE' rows for the same date and portfolio survive.
				st = conn.prepareStatement("delete from t_d_od_ye where d_date=to_date(?,'yyyy-MM-dd')"
								+ " and substr(c_path,3,6)=?" + " AND C_CFG_CODE = 'QCS' ");
				st.setString(1, date);
				st.setString(2, portCode);
				st.execute();
			} catch (SQLException ex) {
				conn.rollback();
				DBConnection.closeConn(conn);
				throw ex;
			} finally {
				DBConnection.closeStatement(st);

			}
		}

		// 把返回的信息和默认不变的信息拼接成新的sql
		public void addBatch2QCS(ResultSet rs) throws SQLException {

			int i = 1, j = 1;
			try {
			while (rs.next()) {
				// Binds the 29 values by position: an int month, three strings, eighteen doubles
				// for the three balance sets, then the int detail flag, path, date, user, int
				// adjust, path type and cfg code.
				pstm1.setInt(i++, rs.getInt(j++));
				pstm1.setString(i++, rs.getString(j++));
				pstm1.setString(i++, rs.getString(j++));
				pstm1.setString(i++, rs.getString(j++));
				pstm1.setDouble(i++, rs.getDouble(j++));
				pstm1.setDouble(i++, rs.getDouble(j++));
				pstm1.setDouble(i++, rs.getDouble(j++));
				pstm1.setDouble(i++, rs.getDouble(j++));
				pstm1.setDouble(i++, rs.getDouble(j++));
				pstm1.setDouble(i++, rs.getDouble(j++));
				pstm1.setDouble(i++, rs.getDouble(j++));
				pstm1.setDouble(i++, rs.getDouble(j++));
				pstm1.setDouble(i++, rs.getDouble(j++));
				pstm1.setDouble(i++, rs.getDouble(j++));
				pstm1.setDouble(i++, rs.getDouble(j++));
				pstm1.setDouble(i++, rs.getDouble(j++));
				pstm1.setDouble(i++, rs.getDouble(j++));
				pstm1.setDouble(i++, rs.getDouble(j++));
				pstm1.setDouble(i++, rs.getDouble(j++));
				pstm1.setDouble(i++, rs.getDouble(j++));
				pstm1.setDouble(i++, rs.getDouble(j++));
				pstm1.setDouble(i++, rs.getDouble(j++));
				pstm1.setInt(i++, rs.getInt(j++));
				pstm1.setString(i++, rs.getString(j++));
				pstm1.setDate(i++, rs.getDate(j++));
				pstm1.setString(i++, rs.getString(j++));
				pstm1.setInt(i++, rs.getInt(j++));
				pstm1.setString(i++, rs.getString(j++));
				pstm1.setString(i++, rs.getString(j++));
				pstm1.addBatch();
				i = j = 1;
			}
			} catch (SQLException ex) {
				conn.rollback();
				DBConnection.closeConn(conn);
				throw ex;
			}

		}

		public int[] executeBatch() throws SQLException {
			try {
				int[] is = pstm1.executeBatch();
				conn.commit();
				conn.setAutoCommit(true);
				return is;
			} catch (SQLException ex) {
				conn.rollback();
				throw ex;
			} finally {
				pstm1.clearBatch();
				DBConnection.closeStatement(pstm1);
				DBConnection.closeConn(conn);
			}
		}
	}

	/**
	 * Single-use writer for month-to-date balance rows in t_d_od_ye. It works in two stages:
	 * detail balances are computed into tmpBalBal and rolled up to parent accounts there, and
	 * addBatch2YEB then copies tmpBalBal into the t_d_od_ye insert batch.
	 */
	class YEB {
		private PreparedStatement pstm1 = null;
		private Connection conn = null;

		public YEB() throws Exception {
			StringBuffer sb = new StringBuffer();
			sb.append("insert into t_d_od_ye(");
			sb.append("fmonth,facctcode ,facctname,fcurcode,fstartbal,fdebit,");
			sb.append("fcredit,faccdebit,facccredit,fendbal,fbstartbal,fbdebit,");
			sb.append("fbcredit,fbaccdebit,fbaccredit,fbendbal,fastartbal,");
			sb.append("fadebit,facredit,faaccdebit,faaccredit,faendbal,fisdetail,");
			sb.append("C_PATH,D_DATE,C_USER,N_ADJUST,C_PATH_TYPE,C_CFG_CODE)");
			sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			conn = DbPoolFactory.getInstance().getPool().getConnection();
			conn.setAutoCommit(false);
			pstm1 = conn.prepareStatement(sb.toString());
		}

		public void tempStatistics(HandleDiffDB handleYEB,
				String setCode, Connection conn25, String portCode, 
				String date, DbLink dbLink)
				throws SQLException {
			Statement st = null;
			PreparedStatement pstm = null;
			ResultSet rs = null;
			// The year, month and day are parsed to plain integers, so "03" becomes "3". They
			// appear unquoted in the table names and filters below.
			String[] ss = date.split("-");
			String year = String.valueOf(Integer.parseInt(ss[0]));
			String month = String.valueOf(Integer.parseInt(ss[1]));
			String day = String.valueOf(Integer.parseInt(ss[2]));
			StringBuffer sb = new StringBuffer();
			sb.append("select * from (select ' ' as faddr,"+month+" as fmonth,a.facctcode,a.fcurcode,");
			// For each detail account, the opening balance is last month's fendbal, debit and
			// credit are this month's voucher sums, and the accumulated figures add those sums to
			// last month's accumulations. For example, fendbal 100 with debits 30 and credits 10
			// gives FSTARTBAL 100, FENDBAL 120. The same pattern repeats for the fb amounts and
			// for the fa quantities. NVL/ISNULL turn missing joins into 0.
			sb.append(handleYEB.NVL("fendbal", "0")+" as FSTARTBAL,"+handleYEB.NVL("fjje", "0")+" as FDEBIT,"+handleYEB.NVL("fdje", "0")+" as FCREDIT,");
			sb.append(handleYEB.NVL("fjje", "0")+"+"+handleYEB.NVL("faccdebit", "0")+" as FACCDEBIT,"+handleYEB.NVL("fdje", "0")+"+"+handleYEB.NVL("facccredit", "0")+" as FACCCREDIT,");
			sb.append(handleYEB.NVL("fendbal", "0")+"+"+handleYEB.NVL("fjje", "0")+"-"+handleYEB.NVL("fdje", "0")+" as FENDBAL,"+handleYEB.NVL("fbendbal", "0")+" as FBSTARTBAL,");
			sb.append(handleYEB.NVL("fbjje", "0")+" as FBDEBIT,"+
					handleYEB.NVL("fbdje", "0")+" as FBCREDIT,"+handleYEB.NVL("fbjje", "0")+"+"+handleYEB.NVL("fbaccdebit", "0")+" as FBACCDEBIT,");
			sb.append(handleYEB.NVL("fbdje", "0")+"+"+handleYEB.NVL("fbacccredit", "0")+" as FBACCCREDIT,"+
					handleYEB.NVL("fbendbal", "0")+"+"+handleYEB.NVL("fbjje", "0")+"-");
			sb.append(handleYEB.NVL("fbdje", "0")+" as FBENDBAL,"+handleYEB.NVL("faendbal", "0")+" as FASTARTBAL,"+handleYEB.NVL("fjsl", "0")+" as FADEBIT,");
			sb.append(handleYEB.NVL("fdsl", "0")+" as FACREDIT,"+
					handleYEB.NVL("fjsl", "0")+"+"+handleYEB.NVL("faaccdebit", "0")+" as FAACCDEBIT,"+handleYEB.NVL("fdsl", "0")+"+"+
					handleYEB.NVL("faacccredit", "0")+" as FAACCCREDIT,");
			sb.append(handleYEB.NVL("faendbal", "0")+"+"+handleYEB.NVL("fjsl", "0")+"-");
			sb.append(handleYEB.NVL("fdsl", "0")+" as FAENDBAL,1 as FISDETAIL");
			// Only detail accounts (facctdetail = 1) from the year's account table form the base
			// set. The left joins keep accounts even when they have no vouchers or no prior
			// balance.
			sb.append(" from (select facctcode, facctdetail, fcurcode, facctname from A"+year+setCode+"laccount");
			sb.append(" where facctdetail = 1) a left join (select fkmh as facctcode,fcyid as fcurcode,");	
			sb.append(" sum(case when fjd = 'J' then fbal else 0 end) as fjje,sum(case when fjd = 'D' then ");
			sb.append(" fbal else 0 end) as fdje,sum(case when fjd = 'J' then fsl else 0 end) as fjsl,");
			sb.append(" sum(case when fjd = 'D' then fsl else 0 end) as fdsl,sum(case when fjd = 'J' then ");
			sb.append(" fbbal else 0 end) as fbjje,sum(case when fjd = 'D' then fbbal else 0 end) as fbdje ");
			// Voucher lines are limited to the target month's term and to days up to the target
			// day. 'J' lines add to debit and 'D' lines add to credit.
			sb.append(" from A"+year+setCode+"fcwvch where fterm = " +month+" and "+handleYEB.Day("fdate")+" <= "+day);
			sb.append(" group by fkmh, fcyid) b on a.facctcode = b.facctcode left join (select facctcode,");
			sb.append(" fmonth,fcurcode,faccdebit,facccredit,fendbal,fbaccdebit,fbacccredit,fbendbal,faaccdebit,");
			// Last month's balances come from the LBalance table. For January this filters on
			// fmonth 0.
			sb.append(" faacccredit,faendbal from A"+year+setCode+"LBalance where fmonth = "+(Integer.parseInt(month) - 1)+") c on a.facctcode = c.facctcode ");
			// Keeps only rows where at least one of the eighteen figures is non-zero.
			sb.append(" /*order by a.facctcode*/) h where fstartbal <> 0 or fdebit <> 0 or fcredit <> 0 or faccdebit <> 0 ");
			sb.append(" or facccredit <> 0 or fendbal <> 0 or fbstartbal <> 0 or fbdebit <> 0 or fbcredit <> 0 ");
			sb.append(" or fbaccdebit <> 0 or fbacccredit <> 0 or fbendbal <> 0 or fastartbal <> 0 or fadebit <> 0 ");
			sb.append(" or facredit <> 0 or faaccdebit <> 0 or faacccredit <> 0 or faendbal <> 0 ");
			String sql = sb.toString();
			logger.debug("查询余额表[" + sql + "]");
			try{
				st = conn25.createStatement();
				rs = st.executeQuery(sql);
				// 首先将统计结果插入到一个临时表中
				String sqlinsert = "insert into tmpBalBal values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
				// The source rows are read from conn25 but inserted into tmpBalBal on YEB's own
				// connection, so the temp rows share the transaction that executeBatch commits.
				// Each row fills 23 columns in the select's order.
				pstm = conn.prepareStatement(sqlinsert);
				while (rs.next()){
					int j = 1, k = 1;
					pstm.setString(j++, rs.getString(k++));		//faddr
					pstm.setInt(j++, rs.getInt(k++));		//fmonth
					pstm.setString(j++, rs.getString(k++));		//facctcode
					pstm.setString(j++, rs.getString(k++));		//fcurcode
					pstm.setDouble(j++, rs.getDouble(k++)); 		//fstartbal
					pstm.setDouble(j++, rs.getDouble(k++)); 		//fdebit
					pstm.setDouble(j++, rs.getDouble(k++)); 		//fcredit
					pstm.setDouble(j++, rs.getDouble(k++)); 		//faccdebit
					pstm.setDouble(j++, rs.getDouble(k++)); 		//facccredit
					pstm.setDouble(j++, rs.getDouble(k++)); 		//fendbal
					pstm.setDouble(j++, rs.getDouble(k++)); 		//fbstartbal
					pstm.setDouble(j++, rs.getDouble(k++)); 		//fbdebit
					pstm.setDouble(j++, rs.getDouble(k++)); 		//fbcredit
					pstm.setDouble(j++, rs.getDouble(k++)); 		//fbaccdebit
					pstm.setDouble(j++, rs.getDouble(k++)); 		//fbacccredit
					pstm.setDouble(j++, rs.getDouble(k++)); 		//fbendbal
					pstm.setDouble(j++, rs.getDouble(k++)); 		//fastartbal
					pstm.setDouble(j++, rs.getDouble(k++)); 		//fadebit
					pstm.setDouble(j++, rs.getDouble(k++)); 		//facredit
					pstm.setDouble(j++, rs.getDouble(k++)); 		//faaccdebit
					pstm.setDouble(j++, rs.getDouble(k++)); 		//faacccredit
					pstm.setDouble(j++, rs.getDouble(k++)); 		//faendbal
					pstm.setInt(j++, rs.getInt(k++)); 		//fisdetail	
					pstm.addBatch();
			    } 
			    pstm.executeBatch();
			    pstm.clearBatch();
			} catch (SQLException ex) {
				// Closes YEB's connection before translating the error, so the writer is unusable
				// afterwards. The same Oracle and SQL Server missing-table messages are mapped to
				// SQLSyntaxErrorException.
				DBConnection.closeConn(conn);
				if (ex.getMessage() != null && ex.getMessage().startsWith("ORA-00942: 表或视图不存在")) {
					throw new SQLSyntaxErrorException("表不存在：oracle库.A"+year+setCode+"LBalance不存在");
				} else if (ex.getMessage() != null && ex.getMessage().indexOf("对象名") >= 0 && ex.getMessage().indexOf("无效") >= 0) {
					throw new SQLSyntaxErrorException("表不存在：sqlserver库."+ex.getMessage().substring(ex.getMessage().indexOf("对象名")).replaceAll("对象名 '", "").replaceAll("' 无效.", "")+"不存在");
				} else {
					throw ex;
				}
			} finally {
				DBConnection.closeResultSet(rs);
				DBConnection.closeStatement(pstm);
				DBConnection.closeStatement(st);
			}						
			// 将统计好的结果插入到临时表中--依次生成非明细科目的余额数据
			sql = "select FAcctCode from A" + year + setCode +  "LAccount where FAcctDetail=0" ;
			try{
				st = conn25.createStatement();
				rs = st.executeQuery(sql);
			    while(rs.next()){
			    	Statement st1 = null;
			    	try{
				    	StringBuffer sbf = new StringBuffer();
				    	// A parent's row is the sum of all detail rows for the month whose code
				    	// starts with the parent's code, one row per currency, with fisdetail 0.
				    	// For example, parent 1002 sums 100201 and 100202.
				    	sbf.append("insert into tmpBalBal select ' ' as faddr, FMonth, "+rs.getString(1)+",fcurcode,sum(fstartbal),sum(fdebit),sum(fcredit),");
				    	sbf.append("sum(faccdebit),sum(facccredit),sum(fendbal),sum(fbstartbal),sum(fbdebit),");
				    	sbf.append("sum(fbcredit),sum(fbaccdebit),sum(fbacccredit),sum(fbendbal),sum(fastartbal),");
				    	sbf.append("sum(fadebit),sum(facredit),sum(faaccdebit),sum(faacccredit),sum(faendbal),0");
				    	sbf.append(" from tmpBalBal where fmonth=" + month +" and facctcode like '"+rs.getString(1)+"%' and fisdetail=1 group by faddr,FMonth,fcurcode");
				    	sql = sbf.toString();
				    	st1 = conn.createStatement();
				    	st1.execute(sql);
			    	}finally {
			    		DBConnection.closeStatement(st1);
					}
			    }			
			} catch (SQLException ex) {
				// A failure during the roll-up undoes the tmpBalBal inserts made on this
				// connection and closes it.
				conn.rollback();
				DBConnection.closeConn(conn);
				throw ex;
			} finally {
				DBConnection.closeResultSet(rs);
				DBConnection.closeStatement(st);
			}
		}

		public void delYEB(String date, String portCode)
				throws SQLException {
			PreparedStatement st = null;
			try {
				// Restricted to cfg code 'YE', so 'QCS' opening rows for the same date and
				// portfolio are kept.
				st = conn.prepareStatement("delete from t_d_od_ye where d_date=to_date(?,'yyyy-MM-dd')"
						+ " and substr(c_path,3,6)=?"
						+ " and c_cfg_code = 'YE' ");
				st.setString(1, date);
				st.setString(2, portCode);
				st.execute();

			} catch (SQLException ex) {
				conn.rollback();
				DBConnection.closeConn(conn);
				throw ex;
			} finally {
				DBConnection.closeStatement(st);
			}
		}

		// 把返回的信息和默认不变的信息拼接成新的sql
		public void addBatch2YEB(String portCode, String setCode,String date)
				throws SQLException {			
			String[] ss = date.split("-");
			String year = String.valueOf(Integer.parseInt(ss[0]));
			String sql = "";
			PreparedStatement pstm = null;
			ResultSet rs = null;
			StringBuffer sb2 = new StringBuffer();			
			sb2.append("select ");
			sb2.append("a.fMonth,a.facctCode,NVL(b.facctName,' ') as facctName,a.fcurcode,");
			sb2.append(" a.fstartbal,a.fdebit,a.fcredit,a.faccdebit,a.facccredit,a.fendbal,");
			sb2.append("a.fbstartbal,a.fbdebit,a.fbcredit,a.fbaccdebit,a.fbacccredit,a.fbendbal,a.fastartbal,");
			sb2.append("a.fadebit,a.facredit,a.faaccdebit,a.faacccredit,a.faendbal,a.FISDETAIL,");
			// Adds the path "YE" + portCode + ".DBF", the date, user 'sysdbo', adjust 0, path type
			// 'H' and cfg code 'YE', giving the 29 values of the insert. This query runs on the
			// pool connection and uses NVL and TO_DATE directly rather than HandleDiffDB.
			sb2.append("?,TO_DATE(?,'yyyy-MM-dd'),'sysdbo',0,'H','YE' from tmpBalBal a ");
			// Account names come from t_d_od_km for the same year and set code. An account with no
			// match gets the name ' '.
			sb2.append(" left join  t_d_od_km b on a.facctcode=b.facctcode and b.fyear="+year+" and b.fsetcode=trim("+setCode+")");
			sb2.append(" where fstartbal <> 0 or fdebit <> 0 or fcredit <> 0 or faccdebit <> 0 ");
			sb2.append(" or facccredit <> 0 or fendbal <> 0 or fbstartbal <> 0 or fbdebit <> 0 or fbcredit <> 0 ");
			sb2.append(" or fbaccdebit <> 0 or fbacccredit <> 0 or fbendbal <> 0 or fastartbal <> 0 or fadebit <> 0 ");
			sb2.append(" or facredit <> 0 or faaccdebit <> 0 or faacccredit <> 0 or faendbal <> 0 ");
			sql = sb2.toString();
			logger.debug("插入余额表[" + sql + "]");
			try{
				// Reads tmpBalBal on the same connection that filled it, so the uncommitted rows
				// from tempStatistics are visible here.
				pstm = conn.prepareStatement(sql);
				pstm.setString(1, "YE" + portCode + ".DBF");
				pstm.setString(2, date);
				rs = pstm.executeQuery();
				int i = 1, j = 1;
				while (rs.next()) {
					pstm1.setInt(i++, rs.getInt(j++));
					pstm1.setString(i++, rs.getString(j++));
					pstm1.setString(i++, rs.getString(j++));
					pstm1.setString(i++, rs.getString(j++));
					pstm1.setDouble(i++, rs.getDouble(j++));
					pstm1.setDouble(i++, rs.getDouble(j++));
					pstm1.setDouble(i++, rs.getDouble(j++));
					pstm1.setDouble(i++, rs.getDouble(j++));
					pstm1.setDouble(i++, rs.getDouble(j++));
					pstm1.setDouble(i++, rs.getDouble(j++));
					pstm1.setDouble(i++, rs.getDouble(j++));
					pstm1.setDouble(i++, rs.getDouble(j++));
					pstm1.setDouble(i++, rs.getDouble(j++));
					pstm1.setDouble(i++, rs.getDouble(j++));
					pstm1.setDouble(i++, rs.getDouble(j++));
					pstm1.setDouble(i++, rs.getDouble(j++));
					pstm1.setDouble(i++, rs.getDouble(j++));
					pstm1.setDouble(i++, rs.getDouble(j++));
					pstm1.setDouble(i++, rs.getDouble(j++));
					pstm1.setDouble(i++, rs.getDouble(j++));
					pstm1.setDouble(i++, rs.getDouble(j++));
					pstm1.setDouble(i++, rs.getDouble(j++));
					pstm1.setInt(i++, rs.getInt(j++));
					pstm1.setString(i++, rs.getString(j++));
					pstm1.setDate(i++, rs.getDate(j++));
					pstm1.setString(i++, rs.getString(j++));
					pstm1.setInt(i++, rs.getInt(j++));
					pstm1.setString(i++, rs.getString(j++));
					pstm1.setString(i++, rs.getString(j++));
					pstm1.addBatch();
					i = j = 1;
				}
			} catch (SQLException ex) {
				conn.rollback();
				DBConnection.closeConn(conn);
				throw ex;
			}finally {
				DBConnection.closeResultSet(rs);
				DBConnection.closeStatement(pstm);
			}
		}

		public int[] executeBatch() throws SQLException {
			try {
				int[] is = pstm1.executeBatch();
				// A single commit covers everything done on this connection since the constructor:
				// the tmpBalBal inserts, the delete and the batched t_d_od_ye rows.
				conn.commit();	//提交操作
				conn.setAutoCommit(true);
				return is;
			} catch (SQLException ex) {
				conn.rollback();
				throw ex; 
			} finally {
				DBConnection.closeStatement(pstm1);
				DBConnection.closeConn(conn);
			}
		}
	}

	/**
	 * Produces SQL fragments in Oracle or SQL Server syntax for queries run against the source
	 * link. It must be configured with setIsOracle before use; otherwise it defaults to SQL Server
	 * forms.
	 */
	class HandleDiffDB {
		private boolean isOral = false;
		public void setIsOracle(DbLink dbLink) {
			// Only a link type of exactly "ORA" selects Oracle syntax, and the flag is never reset
			// to false.
			if( "ORA".equals(dbLink.getC_DB_TYPE()) ) {
				this.isOral = true;
			}
		}
		public String NVL(String field, String value) {
			if ( this.isOral ) {
				return "NVL(" + field + "," + value + ")";
			} else {
				return "ISNULL(" + field + "," + value + ")";
			}
		}
		public String TO_DATE(String field) {
			if ( this.isOral ) {
				return "TO_DATE(" + field + ",'yyyy-MM-dd')";
			} else {
				// Style 120 formats as "yyyy-mm-dd hh:mi:ss". Truncating to char(10) keeps the
				// "yyyy-mm-dd" part as a string.
				return "convert(char(10)," + field + ",120)";
			}
		}
		public String Day(String field) {
			if ( this.isOral ) {
				// Both forms return the day of the month as a number. tempStatistics compares it
				// with the target day.
				return "to_Number(to_char(" + field + ",'dd'))";
			} else {
				return "day(" + field + ")";
			}
		}
		
	}

	public static void main(String... args) {

	}
	
}
