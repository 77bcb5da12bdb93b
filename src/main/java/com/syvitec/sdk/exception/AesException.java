package com.syvitec.sdk.exception;

/**
 * Thrown by {@link com.syvitec.sdk.utils.AesBase64Cipher} when a key is unusable or a text
 * cannot be encrypted or decrypted.
 */
public class AesException extends Exception {

	private static final long serialVersionUID = 1L;

	public AesException(String message) {
		super(message);
	}

	public AesException(String message, Throwable cause) {
		super(message, cause);
	}
}
