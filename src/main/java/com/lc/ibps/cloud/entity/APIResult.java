/*
 * Bean for an API reply with a numeric state, a message and a cause. toString serialises it to
 * JSON through one ObjectMapper shared by all instances, which Jackson allows across threads once
 * configured.
 */
package com.lc.ibps.cloud.entity;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * An API reply: its state, message and cause.
 */
public class APIResult<T> {

	private static final ObjectMapper mapper = new ObjectMapper();

	private int state;

	private String message;

	private String cause;

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getCause() {
		return cause;
	}

	public void setCause(String cause) {
		this.cause = cause;
	}

	/**
	 * The reply as JSON.
	 */
	@Override
	public String toString() {
		try {
			return mapper.writeValueAsString(this);
		} catch (JsonProcessingException e) {
			// The checked Jackson exception is wrapped in an unchecked one, because toString
			// cannot declare checked exceptions.
			throw new IllegalStateException(e);
		}
	}
}
