package com.brabelor.periphral.db;

import java.math.BigDecimal;

/**
 * Database functions the bundle's Oracle SQL calls that H2 lacks; the schema script registers
 * them (CREATE ALIAS).
 */
public final class H2Functions {

	private H2Functions() {
	}

	/** TO_NUMBER(text): null and blank text give null. */
	public static BigDecimal toNumber(String text) {
		if (text == null || text.trim().length() == 0) {
			return null;
		}
		return new BigDecimal(text.trim());
	}

	/** GETKM_LEVEL(code): the level of a subject code, its number of dot-separated parts ('1002.01' is 2). */
	public static Integer getKmLevel(String code) {
		if (code == null) {
			return null;
		}
		return code.split("\\.", -1).length;
	}

	/**
	 * GETLEVEL_KM(code, level): the code cut to its first level parts ('1002.01.03', 2 gives
	 * '1002.01'); level 0 gives null, a level at or beyond the code's own gives the whole code.
	 */
	public static String getLevelKm(String code, Integer level) {
		if (code == null || level == null || level.intValue() < 1) {
			return null;
		}
		String[] parts = code.split("\\.", -1);
		if (level.intValue() >= parts.length) {
			return code;
		}
		return String.join(".", java.util.Arrays.copyOfRange(parts, 0, level.intValue()));
	}
}
