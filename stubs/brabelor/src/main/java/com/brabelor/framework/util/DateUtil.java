// Stand-in for the platform's date helpers (com.brabelor.framework).
package com.brabelor.framework.util;

import com.brabelor.framework.api.exception.YssRuntimeException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
	/** Parses yyyy-MM-dd (also yyyyMMdd and yyyy-MM-dd HH:mm:ss). */
	public static Date toDate(String text) {
		if (text == null) {
			throw new YssRuntimeException("日期为空");
		}
		String t = text.trim();
		String pattern = t.length() == 8 ? "yyyyMMdd" : t.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setLenient(false);
		try {
			return f.parse(t);
		} catch (ParseException e) {
			throw new YssRuntimeException("日期格式错误: " + text, e);
		}
	}

	public static Date nextMonth(Date date, int months) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.MONTH, months);
		return c.getTime();
	}

	public static Date getLastNatureDayOnMonth(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		return c.getTime();
	}

	public static String getNow(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}
}
