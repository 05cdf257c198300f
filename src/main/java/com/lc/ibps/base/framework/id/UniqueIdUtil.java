package com.lc.ibps.base.framework.id;

import cn.hutool.core.util.IdUtil;

public class UniqueIdUtil {

	/**
	 * A unique id: a snowflake id as a string.
	 */
	public static String getId() {
		// Snowflake ids grow with time, so they also sort roughly by creation.
		return IdUtil.getSnowflakeNextIdStr();
	}
}
