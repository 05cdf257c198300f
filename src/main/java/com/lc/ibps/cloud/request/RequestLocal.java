package com.lc.ibps.cloud.request;

/**
 * Holds the current request's model for the thread that serves it.
 */
public class RequestLocal {

	/**
	 * A pooled thread keeps the last model until setCurrent(null) resets it.
	 */
	private static final ThreadLocal<RequestLocalModel> current = new ThreadLocal<>();

	public static void setCurrent(RequestLocalModel model) {
		current.set(model);
	}

	public static RequestLocalModel getCurrent() {
		return current.get();
	}
}
