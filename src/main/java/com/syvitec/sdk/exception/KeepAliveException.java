/*
 * Exception for keep-alive failures. Its four constructors pass the message and cause unchanged to
 * BaseException.
 */
package com.syvitec.sdk.exception;

/**
 * KeepAlive exception
 */
public class KeepAliveException extends BaseException{
	
	private static final long serialVersionUID = 1L;

	public KeepAliveException() {
	}

	public KeepAliveException(String msg) {
		super(msg);
	}

	public KeepAliveException(String message, Throwable cause) {
		super(message, cause);
	}

	public KeepAliveException(Throwable cause) {
		super(cause);
	}

}
