package elecreco.zwhd.util;

import com.brabelor.framework.api.common.co.BasePojo;
import com.brabelor.framework.api.mvc.dao.DaoAssistance;
import com.brabelor.framework.util.PojoUtils;

import elecreco.zwhd.zfdz.pojo.Zfdz;
import elecreco.zwhd.zfdz.pojo.ZfdzDetail;

import java.beans.PropertyDescriptor;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Helpers of the parent-versus-children check (总分对账): rows to pojos, the children's totals
 * (FZ) and differences (CY = ZZ - FZ) per check type, and the tree shaping of the result.
 * Check types: DATA_YE (balances), DATA_FSE (movements), DATA_GZB (valuation), DATA_TRADE.
 */
public class ZwhdUtil {

	/** The three figures (own, children's total, difference) of each compared quantity. */
	private static final String[][] YE_FIELDS = { { "n_YE_ZZ", "n_YE_FZZJ", "n_YE_CY", "n_PORT_MONEY" },
			{ "n_ZZSL", "n_FZSL_TOTAL", "n_SLCY", "n_AMOUNT" } };

	private static final String[][] TRADE_FIELDS = {
			{ "n_ZZ_QSJE", "n_FZ_QSJE_TOTAL", "n_QSJE_CY", "n_SETT_MONEY_DUE" },
			{ "n_ZZ_JYJE", "n_FZ_JYJE_TOTAL", "n_JYJE_CY", "n_TRADE_MONEY" },
			{ "n_ZZ_JYSL", "n_FZ_JYSL_TOTAL", "n_JYSL_CY", "n_TRADE_AMOUNT" },
			{ "n_ZZ_JYLX", "n_FZ_JYLX_TOTAL", "n_JYLX_CY", "n_TRADE_INTEREST" },
			{ "n_ZZ_JYFY", "n_FZ_JYFY_TOTAL", "n_JYFY_CY", "n_TRADE_FEE" } };

	private static String[][] fields(String dzType) {
		return "DATA_TRADE".equals(dzType) ? TRADE_FIELDS : YE_FIELDS;
	}

	/** Each column is set on the property of the same name (case ignored); others are left alone. */
	private static <T> T toBean(ResultSet rs, Class<T> clazz) throws Exception {
		T bean = clazz.getDeclaredConstructor().newInstance();
		ResultSetMetaData md = rs.getMetaData();
		PropertyDescriptor[] props = PojoUtils.getPropertyDescriptors(bean);
		for (int i = 1; i <= md.getColumnCount(); i++) {
			String column = md.getColumnLabel(i);
			Object value = rs.getObject(i);
			for (PropertyDescriptor prop : props) {
				if (value != null && prop.getName().equalsIgnoreCase(column) && DaoAssistance.isSetValue(prop)) {
					prop.getWriteMethod().invoke(bean, DaoAssistance.resultSetValueConvert(value, prop));
				}
			}
		}
		return bean;
	}

	public static List<BasePojo> rsToZfdzList(ResultSet rs, String dzType) throws Exception {
		List<BasePojo> list = new ArrayList<BasePojo>();
		while (rs.next()) {
			list.add(toBean(rs, Zfdz.class));
		}
		return list;
	}

	public static List<ZfdzDetail> rsToZfdzDetailList(ResultSet rs, String dzType) throws Exception {
		List<ZfdzDetail> list = new ArrayList<ZfdzDetail>();
		while (rs.next()) {
			list.add(toBean(rs, ZfdzDetail.class));
		}
		return list;
	}

	private static BigDecimal get(Object bean, String name) {
		try {
			for (PropertyDescriptor prop : PojoUtils.getPropertyDescriptors(bean)) {
				if (prop.getName().equals(name)) {
					BigDecimal value = (BigDecimal) prop.getReadMethod().invoke(bean);
					return value == null ? BigDecimal.ZERO : value;
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(name, e);
		}
		return BigDecimal.ZERO;
	}

	private static void set(Object bean, String name, BigDecimal value) {
		try {
			for (PropertyDescriptor prop : PojoUtils.getPropertyDescriptors(bean)) {
				if (prop.getName().equals(name)) {
					prop.getWriteMethod().invoke(bean, value);
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(name, e);
		}
	}

	/** CY = ZZ - FZ for each quantity of the row. */
	private static void diff(Zfdz zfdz, String dzType) {
		for (String[] f : fields(dzType)) {
			set(zfdz, f[2], get(zfdz, f[0]).subtract(get(zfdz, f[1])));
		}
	}

	/** The row's children's totals are the sums over its detail rows; then the differences. */
	public static void calc(Zfdz zfdz, String dzType) {
		for (String[] f : fields(dzType)) {
			BigDecimal total = BigDecimal.ZERO;
			if (zfdz.getZfdzDetailList() != null) {
				for (ZfdzDetail detail : zfdz.getZfdzDetailList()) {
					total = total.add(get(detail, f[3]));
				}
			}
			set(zfdz, f[1], total);
		}
		diff(zfdz, dzType);
	}

	/** Drops rows that are their own parent (the subject has no lower level at this pass). */
	public static void filterKmEqKmp(List<BasePojo> pojoList) {
		for (Iterator<BasePojo> it = pojoList.iterator(); it.hasNext();) {
			Zfdz zfdz = (Zfdz) it.next();
			if (zfdz.getC_KM_CODE() != null && zfdz.getC_KM_CODE().equals(zfdz.getC_KM_CODE_P())) {
				it.remove();
			}
		}
	}

	/** Top-level rows: no parent. */
	public static void setKmpBlank(List<BasePojo> pojoList) {
		for (BasePojo pojo : pojoList) {
			((Zfdz) pojo).setC_KM_CODE_P("");
		}
	}

	/** Trade rows carry no subject. */
	public static void setAllKmBlank(List<BasePojo> pojoList) {
		for (BasePojo pojo : pojoList) {
			((Zfdz) pojo).setC_KM_CODE("");
			((Zfdz) pojo).setC_KM_CODE_P("");
		}
	}

	/**
	 * Total model: a subject that has lower-level rows takes their summed children's totals
	 * (deepest level first), then every row's differences.
	 */
	public static void calcParentNodeValue(List<BasePojo> pojoList, String dzType, int level) {
		for (int lv = level; lv >= 1; lv--) {
			for (BasePojo pojo : pojoList) {
				Zfdz parent = (Zfdz) pojo;
				if (parent.getN_KM_LEVEL() == null || parent.getN_KM_LEVEL().intValue() != lv) {
					continue;
				}
				boolean hasChild = false;
				BigDecimal[] totals = new BigDecimal[fields(dzType).length];
				Arrays.fill(totals, BigDecimal.ZERO);
				for (BasePojo other : pojoList) {
					Zfdz child = (Zfdz) other;
					if (child != parent && parent.getC_KM_CODE() != null
							&& parent.getC_KM_CODE().equals(child.getC_KM_CODE_P())) {
						hasChild = true;
						for (int i = 0; i < totals.length; i++) {
							totals[i] = totals[i].add(get(child, fields(dzType)[i][1]));
						}
					}
				}
				if (hasChild) {
					for (int i = 0; i < totals.length; i++) {
						set(parent, fields(dzType)[i][1], totals[i]);
					}
				}
			}
		}
		for (BasePojo pojo : pojoList) {
			diff((Zfdz) pojo, dzType);
		}
	}

	/** Detail model: every row is compared with its own children's rows. */
	public static void calcValueForDetail(List<BasePojo> pojoList, String dzType, int level) {
		for (BasePojo pojo : pojoList) {
			if (((Zfdz) pojo).getZfdzDetailList() != null) {
				calc((Zfdz) pojo, dzType);
			} else {
				diff((Zfdz) pojo, dzType);
			}
		}
	}

	/** Keeps only the rows with a difference. */
	public static void getCyData(List<BasePojo> pojoList, String dzType) {
		for (Iterator<BasePojo> it = pojoList.iterator(); it.hasNext();) {
			Zfdz zfdz = (Zfdz) it.next();
			boolean differs = false;
			for (String[] f : fields(dzType)) {
				differs |= get(zfdz, f[2]).signum() != 0;
			}
			if (!differs) {
				it.remove();
			}
		}
	}
}
