package com.brabelor.elecreco.zwhd.vb;

import com.brabelor.TestDb;

/** The old V2.5 system's database behind the link "V2.5": an H2 database the test fills. */
final class OldSystem {
	/**
	 * Counter shared by both methods; it is only touched inside their synchronized bodies.
	 */
	private static int n;

	/**
	 * No instances; the class is only a holder for the static builders.
	 */
	private OldSystem() {
	}

	/** Account set 5 of portfolio P00001: valuation table, subjects, vouchers and balances of 2024. */
	static synchronized void create() throws Exception {
		// For example, the first call gives "old1_" followed by the nanosecond clock.
		String db = "old" + (++n) + "_" + System.nanoTime();
		// VBReadDataServiceTest reads this property back to open the same database directly.
		System.setProperty("dblink.V2.5.db", db);
		// TO_NUMBER is registered as an alias backed by a Java static method. The data gives three
		// valuation rows: two on 2024-03-15 and one on the 14th that a day import should skip.
		// Vouchers for 100201 add J 100 and D 30 before the 15th, plus J 999 on the 20th. February
		// closing balances are 1000 for 100201 and 200 for 100202. Traced into a balance as of the
		// 15th, that is 1000 + 100 - 30 = 1070, and 1070 + 200 = 1270 for parent 1002.
		TestDb.runOn("jdbc:h2:mem:" + db + ";MODE=Oracle;DB_CLOSE_DELAY=-1",
				"CREATE ALIAS TO_NUMBER FOR \"com.brabelor.periphral.db.H2Functions.toNumber\"",
				"create table lsetlist (fsetid varchar(20), fsetcode int)",
				"insert into lsetlist values ('P00001', 5)",
				"create table a005jjhzgzb (fdate date, fkmbm varchar(50), fkmmc varchar(100), fhqjg varchar(20), fhqbz varchar(20),"
						+ " fzqsl varchar(20), fzqcb varchar(20), fzqsz varchar(20), fgz_zz varchar(20), fcb_jz_bl varchar(20),"
						+ " fsz_jz_bl varchar(20), ftpxx varchar(20), fqyxx varchar(20))",
				"insert into a005jjhzgzb (fdate, fkmbm, fkmmc, fzqcb, fzqsz) values (date'2024-03-15', '701基金资产净值：', null, '1000', '1200')",
				"insert into a005jjhzgzb (fdate, fkmbm, fkmmc, fzqcb, fzqsz) values (date'2024-03-15', '1002', '银行存款', '500', '500')",
				"insert into a005jjhzgzb (fdate, fkmbm, fkmmc, fzqcb, fzqsz) values (date'2024-03-14', '1002', '银行存款', '400', '400')",
				"create table A2024005laccount (facctcode varchar(20), facctname varchar(100), facctattr varchar(20),"
						+ " facctparent varchar(20), fcurcode varchar(10), facctdetail int)",
				"insert into A2024005laccount values ('1002', '银行存款', '资产', '', 'CNY', 0)",
				"insert into A2024005laccount values ('100201', '活期存款', '资产', '1002', 'CNY', 1)",
				"insert into A2024005laccount values ('100202', '定期存款', '资产', '1002', 'CNY', 1)",
				"create table A2024005fcwvch (fkmh varchar(20), fcyid varchar(10), fjd varchar(1), fbal number(20,4),"
						+ " fsl number(20,4), fbbal number(20,4), fterm int, fdate date)",
				"insert into A2024005fcwvch values ('100201', 'CNY', 'J', 100, 0, 100, 3, date'2024-03-10')",
				"insert into A2024005fcwvch values ('100201', 'CNY', 'D', 30, 0, 30, 3, date'2024-03-12')",
				"insert into A2024005fcwvch values ('100201', 'CNY', 'J', 999, 0, 999, 3, date'2024-03-20')",
				"create table A2024005LBalance (fmonth int, facctcode varchar(20), fcurcode varchar(10), fdebit number(20,4),"
						+ " fcredit number(20,4), faccdebit number(20,4), facccredit number(20,4), fendbal number(20,4),"
						+ " fbstartbal number(20,4), fbdebit number(20,4), fbcredit number(20,4), fbaccdebit number(20,4),"
						+ " fbacccredit number(20,4), fbendbal number(20,4), fadebit number(20,4), facredit number(20,4),"
						+ " faaccdebit number(20,4), faacccredit number(20,4), faendbal number(20,4), fisdetail int)",
				"insert into A2024005LBalance values (2, '100201', 'CNY', 0, 0, 50, 10, 1000, 0, 0, 0, 50, 10, 1000, 0, 0, 0, 0, 0, 1)",
				"insert into A2024005LBalance values (2, '100202', 'CNY', 0, 0, 0, 0, 200, 0, 0, 0, 0, 0, 200, 0, 0, 0, 0, 0, 1)");
	}

	/** The QDII (V4.0) system: portfolio P00001 is set 7 of asset group G1, with a valuation report. */
	static synchronized void createQdii() throws Exception {
		// Same naming scheme with a "qdii" prefix; the shared counter keeps names distinct from
		// the old-system databases.
		String db = "qdii" + (++n) + "_" + System.nanoTime();
		// Names the database behind the "V4.0" link.
		System.setProperty("dblink.V4.0.db", db);
		// Asset group G1 selects the tb_G1_ tables, portfolio P00001 is asset A1, and lsetlist
		// gives A1 set 7. Two report rows of the day belong to portfolio '7' and one to '8', so a
		// set-7 import should take two rows.
		TestDb.runOn("jdbc:h2:mem:" + db + ";MODE=Oracle;DB_CLOSE_DELAY=-1",
				"create table tb_sys_assetgroup (fassetgroupcode varchar(10))",
				"insert into tb_sys_assetgroup values ('G1')",
				"create table tb_G1_para_portfolio (fassetcode varchar(20), fportcode varchar(20))",
				"insert into tb_G1_para_portfolio values ('A1', 'P00001')",
				"create table lsetlist (fsetid varchar(20), fsetcode int)",
				"insert into lsetlist values ('A1', 7)",
				"create table tb_G1_rep_guessvalue (fdate date, facctcode varchar(20), facctname varchar(100),"
						+ " fexchangerate varchar(20), facctdetail varchar(5), famount varchar(20), fstandardmoneycost varchar(20),"
						+ " fstandardmoneymarketvalue varchar(20), fcost varchar(20), fstandardmoneycosttonetratio varchar(20),"
						+ " fstandardmoneymarketvaluetorat varchar(20), fcurcode varchar(10), facctclass varchar(20), fportcode varchar(20))",
				"insert into tb_G1_rep_guessvalue (fdate, facctcode, facctname, famount, fstandardmoneycost, fportcode)"
						+ " values (date'2024-03-15', '1102', '股票投资', '10', '1000', '7')",
				"insert into tb_G1_rep_guessvalue (fdate, facctcode, facctname, fstandardmoneymarketvalue, fportcode)"
						+ " values (date'2024-03-15', '9001', '基金单位净值', '1.05', '7')",
				"insert into tb_G1_rep_guessvalue (fdate, facctcode, facctname, fportcode) values (date'2024-03-15', '1102', '股票投资', '8')");
	}
}
