package com.lc.ibps.cloud.utils;

import javax.servlet.http.HttpServletRequest;

public class RequestUtil {

	/**
	 * The address of the caller. GatewayFilter believes a forwarded client address only from
	 * trusted callers, so no forwarding header is read here.
	 */
	public static String getIpAddr(HttpServletRequest request) {
		// Behind a proxy, this is the proxy's address.
		return request.getRemoteAddr();
	}
}
