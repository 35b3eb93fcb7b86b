// Stand-in for the platform's formatting helpers (com.brabelor.framework).
package com.brabelor.framework.api.util;

import com.brabelor.framework.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class YssFun {
	public static String formatDate(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	public static String formatDate(String date, String pattern) {
		return formatDate(DateUtil.toDate(date), pattern);
	}

	/** yyyy-MM-dd text for an SQL date literal. */
	public static String toSqlDate(Date date) {
		return formatDate(date, "yyyy-MM-dd");
	}
}
