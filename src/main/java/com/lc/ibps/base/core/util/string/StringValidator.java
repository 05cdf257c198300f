package com.lc.ibps.base.core.util.string;

import java.util.Set;

import org.springframework.util.AntPathMatcher;

public class StringValidator {

	private static final AntPathMatcher matcher = new AntPathMatcher();

	/**
	 * Whether url matches any of the Ant-style patterns.
	 */
	public static boolean isMatchUrl(String url, Set<String> patterns) {
		// An empty set matches nothing, and a null set throws NullPointerException.
		for (String pattern : patterns) {
			if (valid(pattern, url)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether url matches the Ant-style pattern.
	 */
	public static boolean valid(String pattern, String url) {
		return matcher.match(pattern, url);
	}
}
