/*
 * Holds an arbitrary value with a string tag.
 */
package com.renlelia.gzb.view;

public class Pair2 {
	private Object value;
	private String tag;

	public Pair2(Object value, String tag) {
		this.value = value;
		this.tag = tag;
	}

	public Object getValue() {
		return value;
	}

	public String getTag() {
		return tag;
	}

	/**
	 * Text shows only the value, never the tag.
	 */
	public String toString() {
		return value.toString();
	}
}
