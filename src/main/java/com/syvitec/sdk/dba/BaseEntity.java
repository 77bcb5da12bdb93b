/*
 * Base type for database-backed entities, holding a row id and row count that both stay at -1
 * until set.
 */
package com.syvitec.sdk.dba;

public class BaseEntity{
	
	private long mRowId = -1;
	private long mRowCount = -1;
	
	public BaseEntity() {
	}
	
	public long getRowId() {
		return mRowId;
	}

	public void setRowId(long mRowId) {
		this.mRowId = mRowId;
	}

	public long getRowCount() {
		return mRowCount;
	}

	public void setRowCount(long mRowCount) {
		this.mRowCount = mRowCount;
	}
}
