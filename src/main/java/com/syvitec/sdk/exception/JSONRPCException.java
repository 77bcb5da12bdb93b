/*
 * Checked exception for a JSON-RPC failure. The one-argument constructor passes an empty method
 * name to the two-argument one, and the getters return the errorCode and method fields.
 */
package com.syvitec.sdk.exception;

public class JSONRPCException extends Exception {
	private static final long serialVersionUID = 1L;
	/**
	 * Starts at -1, and no constructor shown assigns it.
	 */
	private int errorCode = -1;
	private String method = "";

	public JSONRPCException() {
	}

	public JSONRPCException(String method, String message) {
		super(message);
	}

	public JSONRPCException(String message) {
		this("",message);
	}
	public int getErrorCode() {
		return this.errorCode;
	}
	public String  getMethod() {
		return this.method;
	}
}
