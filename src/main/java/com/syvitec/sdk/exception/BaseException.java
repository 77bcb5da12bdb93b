package com.syvitec.sdk.exception;

/**
 * Common base of the SDK's checked exceptions (packet, not-found, token, keep-alive).
 */
public class BaseException extends Exception {

	private static final long serialVersionUID = 1L;

	public BaseException() {
	}

	public BaseException(String msg) {
		super(msg);
	}

	public BaseException(String message, Throwable cause) {
		super(message, cause);
	}

	public BaseException(Throwable cause) {
		super(cause);
	}
}
