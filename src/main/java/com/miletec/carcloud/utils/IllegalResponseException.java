package com.miletec.carcloud.utils;

/**
 * A reply from the device that is missing or does not have the expected form.
 */
public class IllegalResponseException extends Exception {
	public IllegalResponseException(String msg) {
		super(msg);
	}

	public IllegalResponseException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
