// Stand-in for the platform's string-buffer helpers (com.brabelor.framework).
package com.brabelor.framework.api.util;

public class StringUtil {
	/** Removes a trailing separator (e.g. " AND ") if the buffer ends with it. */
	public static void delLastSplitMark(StringBuffer buf, String mark) {
		if (buf != null && mark != null && buf.length() >= mark.length()
				&& buf.substring(buf.length() - mark.length()).equals(mark)) {
			buf.setLength(buf.length() - mark.length());
		}
	}

	public static void clearStringBuffer(StringBuffer buf) {
		if (buf != null) {
			buf.setLength(0);
		}
	}
}
