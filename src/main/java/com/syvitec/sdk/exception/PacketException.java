/*
 * Exception for packet-level failures. Besides the base message and cause, it holds two extra
 * message strings that are set and read separately. PacketTimeoutException extends it, so catching
 * this type also catches timeouts.
 */
package com.syvitec.sdk.exception;

public class PacketException extends BaseException{
	
	private static final long serialVersionUID = 1L;

	/**
	 * Null until setMessageUS is called; no constructor fills it.
	 */
	private String mMessageUS;
	private String mMessageTW;
	
	public PacketException() {
	}

	public PacketException(String msg) {
		super(msg);
	}

	public PacketException(String message, Throwable cause) {
		super(message, cause);
	}

	public PacketException(Throwable cause) {
		super(cause);
	}

	public void setMessageUS(String msg) {
		mMessageUS = msg;
	}
	
	public String getMessageUS() {
		return mMessageUS;
	}
	
	public void setMessageTW(String msg) {
		mMessageTW = msg;
	}
	
	public String getMessageTW() {
		return mMessageTW;
	}
}
