package com.lc.ibps.cloud.request;

/**
 * What is kept for the request on the current thread.
 */
public class RequestLocalModel {

	/**
	 * ClientIpRule compares this with each server's host.
	 */
	private String ip;

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}
}
