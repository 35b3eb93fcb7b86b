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
}
