/*
 * Exception for data that cannot be found, with an optional message passed to BaseException.
 */
package com.syvitec.sdk.exception;

/**
 * 无法找到指定数据
 */
public class NotFoundException extends BaseException {

	private static final long serialVersionUID = 1L;

	public NotFoundException() {
	}

	public NotFoundException(String msg) {
		super(msg);
	}
}
