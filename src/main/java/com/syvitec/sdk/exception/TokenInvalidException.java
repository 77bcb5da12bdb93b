/*
 * Exception for a token that cannot be used. The no-argument constructor uses TOKEN_INVALID as its
 * message.
 */
package com.syvitec.sdk.exception;

/**
 * Token不可用异常
 */
public class TokenInvalidException extends BaseException {

	public static final String TOKEN_INVALID = "Token Invalid"; 
	
	public TokenInvalidException() {
		super(TOKEN_INVALID);
	}

	public TokenInvalidException(String msg) {
		super(msg);
	}
}
