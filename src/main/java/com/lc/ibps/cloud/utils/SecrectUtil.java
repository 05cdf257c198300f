package com.lc.ibps.cloud.utils;

import com.lc.ibps.base.core.util.EnvUtil;

/**
 * The shared secrets that the gateway and internal services send; "" when unset, which no
 * header matches.
 */
public class SecrectUtil {

	public final static String gatewaySecretKey = "gateway.secret";

	public final static String innerSecretKey = "gateway.inner-secret";

	public static String getGatewaySecretValue() {
		// Read on each call, so a changed setting applies to the next request.
		return EnvUtil.getProperty(gatewaySecretKey, "");
	}

	public static String getInnerSecretValue() {
		return EnvUtil.getProperty(innerSecretKey, "");
	}
}
