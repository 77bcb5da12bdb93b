/*
 * Timeout case of PacketException, so code that catches PacketException also catches it. Every
 * constructor forwards to the parent unchanged.
 */
package com.syvitec.sdk.exception;

/**
 * timeout exception
 */
public class PacketTimeoutException extends PacketException{
	
	public PacketTimeoutException() {
	}

	public PacketTimeoutException(String msg) {
		super(msg);
	}

	public PacketTimeoutException(String message, Throwable cause) {
		super(message, cause);
	}

	public PacketTimeoutException(Throwable cause) {
		super(cause);
	}

}
