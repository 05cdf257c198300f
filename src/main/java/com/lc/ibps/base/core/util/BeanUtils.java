/*
 * Emptiness checks that accept any object: null, zero-length text, collections, maps and arrays of
 * any type count as empty, and isNotEmpty is the exact negation.
 */
package com.lc.ibps.base.core.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class BeanUtils {

	/**
	 * null, "", an empty collection, map or array are empty.
	 */
	public static boolean isEmpty(Object o) {
		if (o == null) {
			return true;
		}
		if (o instanceof CharSequence) {
			return ((CharSequence) o).length() == 0;
		}
		if (o instanceof Collection) {
			return ((Collection<?>) o).isEmpty();
		}
		if (o instanceof Map) {
			return ((Map<?, ?>) o).isEmpty();
		}
		// Array.getLength works by reflection, so primitive arrays such as int[] are covered as
		// well as object arrays.
		if (o.getClass().isArray()) {
			return Array.getLength(o) == 0;
		}
		// Every other type is treated as non-empty, including 0 and false.
		return false;
	}

	public static boolean isNotEmpty(Object o) {
		return !isEmpty(o);
	}
}
