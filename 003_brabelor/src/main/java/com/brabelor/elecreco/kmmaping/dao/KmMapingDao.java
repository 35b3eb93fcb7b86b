/*
 * Reads and writes subject-mapping rows using SQL text taken from KmMapingSqlBuilder. Each write
 * opens its own connection, turns autocommit off, runs its statements, commits, then closes
 * statements and releases the connection in finally. Insert and update handle only the first list
 * element and follow the main statement with the SetOtherInfo statement for the same id. Delete
 * removes every element in one transaction. Any failure surfaces as DataAccessException carrying
 * the cause's message.
 */
package com.brabelor.elecreco.kmmaping.dao;

import com.brabelor.elecreco.kmmaping.pojo.KmMaping;
import com.brabelor.framework.api.common.co.BaseBean;
import com.brabelor.framework.api.common.co.BasePojo;
import com.brabelor.framework.api.database.DbPool;
import com.brabelor.framework.api.exception.DataAccessException;
import com.brabelor.framework.api.exception.InvalidParametersException;
import com.brabelor.framework.api.mvc.dao.GeneralDao;
import com.brabelor.framework.api.mvc.dao.sql.SQLBuilder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * @description 科目映射维护持久层
 *
 * 
 */
public class KmMapingDao extends GeneralDao {
	private KmMapingSqlBuilder sqlBuilder = null;

	public KmMapingDao(DbPool pool, SQLBuilder sqlBuilder) {
		super(pool, sqlBuilder);
		// The builder must be a KmMapingSqlBuilder; any other SQLBuilder fails here with
		// ClassCastException.
		this.sqlBuilder = (KmMapingSqlBuilder) sqlBuilder;
	}

	/**
	 * 新增科目映射
	 * @param list
	 * @return
	 * @throws DataAccessException
	 */
	@Override
	public <T extends BaseBean> List<String> insert(List<T> list) throws DataAccessException {

		List<String> cidenList = new ArrayList<String>();

		Connection conn = null;
		PreparedStatement pstmt = null;
		PreparedStatement pstmt1 = null;
		PreparedStatement pstmt2 = null;
		ResultSet rs = null;
		try {
			// A null list is rejected here. An empty list fails at get(0), and both cases are
			// wrapped by the catch below into DataAccessException.
			if (list == null)
				throw new InvalidParametersException("list数据不能为空");

			conn = loadNewConnection();
			conn.setAutoCommit(false);

			// Only the first element is inserted, and the returned list holds at most one id.
			KmMaping kmMap = (KmMaping) list.get(0);

			// The id is drawn from the sequence before the insert, so the same value can feed the
			// follow-up statement and be returned to the caller.
			String ciden = getSequenceNextNumber(conn, "SEQU_MD_KM_MAP");

			int index = 1;

			String planCodeSql = sqlBuilder.getPlanCodesSQL();
			pstmt2 = conn.prepareStatement(planCodeSql);

			pstmt2.setString(index++, kmMap.getfJJDM());

			rs = pstmt2.executeQuery();
			String planCode = "";
			// If no row matches the fund code, planCode stays "" and is stored as such.
			if (rs.next()) {
				planCode = rs.getString("c_plan_code");
			}

			String insSql = sqlBuilder.getInsertKmMapbSQL();

			index = 1;
			pstmt = conn.prepareStatement(insSql);

			// The order of these setter calls must match the placeholder order of the insert SQL;
			// the plan code is bound last.
			pstmt.setString(index++, ciden);
			pstmt.setString(index++, kmMap.getfACCTCODE());
			pstmt.setString(index++, kmMap.getfACCTNAME());
			pstmt.setString(index++, kmMap.getfACCTATTR());
			pstmt.setInt(index++, kmMap.getfYEAR());
			pstmt.setString(index++, kmMap.getfJJDM());

			pstmt.setString(index++, kmMap.getC_KM_CODE());
			pstmt.setString(index++, kmMap.getC_KM_NAME());
			pstmt.setString(index++, kmMap.getC_DV_KM_CLS());
			pstmt.setString(index++, kmMap.getC_DTA_CODE());
			pstmt.setString(index++, kmMap.getC_DV_ISSUE_MODE());

			pstmt.setString(index++, kmMap.getC_DV_VAR_DUR());
			pstmt.setString(index++, kmMap.getC_DV_INVEST_CLS());

			pstmt.setString(index++, kmMap.getC_DAI_CODE());
			pstmt.setString(index++, kmMap.getC_CA_CODE());
			pstmt.setString(index++, kmMap.getC_SEC_CODE());
			pstmt.setString(index++, kmMap.getC_FEE_CODE());
			pstmt.setString(index++, kmMap.getC_NET_CODE());
			pstmt.setString(index++, kmMap.getC_MKT_CODE());

			pstmt.setString(index++, kmMap.getC_SEC_VAR_CODE());
			pstmt.setString(index++, kmMap.getC_DV_ACC_TYPE());

			pstmt.setString(index++, kmMap.getC_DC_CODE());
			pstmt.setString(index++, kmMap.getC_DV_FEE_TYPE());
			pstmt.setString(index++, kmMap.getC_DS_CODE());
			pstmt.setString(index++, kmMap.getC_TD_CHAN_CODE());
			pstmt.setString(index++, kmMap.getC_DV_JD_WAY());
			pstmt.setString(index++, planCode);

			pstmt.executeUpdate();

			index = 1;
			String setOtherInfoSql = sqlBuilder.getSetOtherInfoSQL();
			pstmt1 = conn.prepareStatement(setOtherInfoSql);

			// The new id is bound to both placeholders of the follow-up statement.
			pstmt1.setString(index++, ciden);
			pstmt1.setString(index++, ciden);

			pstmt1.executeUpdate();

			conn.commit();

			conn.setAutoCommit(true);
			cidenList.add(ciden);
		} catch (Exception ex) {
			throw new DataAccessException("保存失败：" + ex.getMessage(), ex);
		} finally {
			closeResultSetFinal(rs);
			closeStatementFinal(pstmt, pstmt1);
			closeStatementFinal(pstmt2);
			releaseConnection(conn);
		}
		return cidenList;

	}

	/**
	 * 更新数据
	 */
	@Override
	public <T extends BasePojo> void updateById(List<T> pojoList) throws DataAccessException {
		Connection conn = null;
		// bTrans is true only between turning autocommit off and the commit, so the finally block
		// can tell endTransFinal whether the commit was reached.
		boolean bTrans = false;
		PreparedStatement pstmt = null;
		PreparedStatement pstmt1 = null;
		try {
			if (pojoList == null || pojoList.size() == 0)
				throw new InvalidParametersException("baseBean数据实例不能为空");

			conn = loadNewConnection();
			conn.setAutoCommit(bTrans);
			bTrans = true;

			String updSql = sqlBuilder.getUpdateKmMapbSQL();
			// Only the first element is updated.
			KmMaping kmMap = (KmMaping) pojoList.get(0);
			int index = 1;
			pstmt = conn.prepareStatement(updSql);

			// The account code, year and fund code are bound before the descriptive fields; the id
			// is bound last, in the order the update SQL expects.
			pstmt.setString(index++, kmMap.getfACCTCODE());
			pstmt.setInt(index++, kmMap.getfYEAR());
			pstmt.setString(index++, kmMap.getfJJDM());

			pstmt.setString(index++, kmMap.getfACCTNAME());
			pstmt.setString(index++, kmMap.getfACCTATTR());

			pstmt.setString(index++, kmMap.getC_KM_CODE());
			pstmt.setString(index++, kmMap.getC_KM_NAME());
			pstmt.setString(index++, kmMap.getC_DV_KM_CLS());
			pstmt.setString(index++, kmMap.getC_DTA_CODE());
			pstmt.setString(index++, kmMap.getC_DV_ISSUE_MODE());

			pstmt.setString(index++, kmMap.getC_DV_VAR_DUR());
			pstmt.setString(index++, kmMap.getC_DV_INVEST_CLS());

			pstmt.setString(index++, kmMap.getC_DAI_CODE());
			pstmt.setString(index++, kmMap.getC_CA_CODE());
			pstmt.setString(index++, kmMap.getC_SEC_CODE());
			pstmt.setString(index++, kmMap.getC_FEE_CODE());
			pstmt.setString(index++, kmMap.getC_NET_CODE());
			pstmt.setString(index++, kmMap.getC_MKT_CODE());

			pstmt.setString(index++, kmMap.getC_SEC_VAR_CODE());
			pstmt.setString(index++, kmMap.getC_DV_ACC_TYPE());

			pstmt.setString(index++, kmMap.getC_DC_CODE());
			pstmt.setString(index++, kmMap.getC_DV_FEE_TYPE());
			pstmt.setString(index++, kmMap.getC_DS_CODE());
			pstmt.setString(index++, kmMap.getC_TD_CHAN_CODE());
			pstmt.setString(index++, kmMap.getC_DV_JD_WAY());
			pstmt.setString(index++, kmMap.getId());

			pstmt.executeUpdate();

			index = 1;
			String setOtherInfoSql = sqlBuilder.getSetOtherInfoSQL();
			pstmt1 = conn.prepareStatement(setOtherInfoSql);

			// The follow-up statement uses the caller-supplied id twice, matching the insert path.
			pstmt1.setString(index++, kmMap.getId());
			pstmt1.setString(index++, kmMap.getId());

			pstmt1.executeUpdate();

			conn.commit();
			conn.setAutoCommit(bTrans);
			bTrans = false;
		} catch (Exception ex) {
			logger.log("更新失败", ex);
			throw new DataAccessException("更新失败：" + ex.getMessage(), ex);
		} finally {
			closeStatementFinal(pstmt, pstmt1);
			endTransFinal(conn, bTrans);
			releaseConnection(conn);
		}

	}

	/**
	 * 删除数据
	 */
	@Override
	public <T extends BasePojo> void deleteById(List<T> pojoList) throws DataAccessException {
		Connection conn = null;
		PreparedStatement pstmt = null;
		boolean bTrans = false;
		try {
			if (pojoList == null || pojoList.size() == 0)
				throw new InvalidParametersException("baseBean数据实例不能为空");

			conn = loadNewConnection();

			conn.setAutoCommit(bTrans);
			bTrans = true;

			String delSql = sqlBuilder.getDeleteKmMapbSQL();

			// Rows are matched by account code, year and fund code rather than by id.
			for (T pojo : pojoList) {
				KmMaping kmMap = (KmMaping) pojo;
				int index = 1;
				// The previous iteration's statement is closed before a new one is prepared, so at
				// most one statement is open at a time.
				closeStatementFinal(pstmt);
				pstmt = conn.prepareStatement(delSql);

				pstmt.setString(index++, kmMap.getfACCTCODE());
				pstmt.setInt(index++, kmMap.getfYEAR());
				pstmt.setString(index++, kmMap.getfJJDM());

				pstmt.executeUpdate();
			}

			// One commit covers every delete, so a failure partway leaves bTrans true for the
			// finally block.
			conn.commit();
			conn.setAutoCommit(bTrans);
			bTrans = false;

		} catch (Exception ex) {
			throw new DataAccessException("删除失败：" + ex.getMessage(), ex);
		} finally {
			closeStatementFinal(pstmt);
			endTransFinal(conn, bTrans);
			releaseConnection(conn);
		}
	}

	public List<KmMaping> getOldKmCode(HashMap<String, Object> paraMap) {
		Connection conn = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		String sql = "";
		List<KmMaping> dataList = new ArrayList<KmMaping>();
		try {
			conn = loadNewConnection();
			sql = sqlBuilder.getOldKmCodeSql();

			pst = conn.prepareStatement(sql);
			// YEAR and PORT_CODE must both be present; YEAR is converted with toString then
			// Integer.valueOf, so a missing key or non-numeric value ends in DataAccessException.
			pst.setInt(1, Integer.valueOf(paraMap.get("YEAR").toString())); // year
			pst.setString(2, paraMap.get("PORT_CODE").toString()); // 组合代码

			rs = pst.executeQuery();

			while (rs.next()) {
				// Only the account code, name and attribute are filled; the other KmMaping fields
				// are left unset.
				KmMaping km = new KmMaping();
				km.setfACCTCODE(rs.getString("facctcode"));
				km.setfACCTNAME(rs.getString("facctname"));
				km.setfACCTATTR(rs.getString("facctattr"));

				dataList.add(km);
			}

			return dataList;
		} catch (Exception e) {
			throw new DataAccessException("查询失败：" + e.getMessage(), e);
		} finally {
			closeResultSetFinal(rs);
			closeStatementFinal(pst);
			releaseConnection(conn);
		}

	}
}
