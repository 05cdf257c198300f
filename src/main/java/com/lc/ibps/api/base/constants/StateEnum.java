package com.lc.ibps.api.base.constants;

/**
 * States of an API reply; the message of each is "state.&lt;code&gt;" in the i18n bundles.
 */
public enum StateEnum {

	ILLEGAL_REQUEST(403);

	/**
	 * The code is both the reply state and the suffix of the message key.
	 */
	private final int code;

	StateEnum(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
