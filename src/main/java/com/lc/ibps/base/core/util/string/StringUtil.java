/*
 * Blank means null, empty, or only whitespace once trimmed.
 */
package com.lc.ibps.base.core.util.string;

public class StringUtil {

	public static boolean isBlank(String str) {
		return str == null || str.trim().isEmpty();
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}
}
