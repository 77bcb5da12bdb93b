/*
 * Base type for call-log list items: it carries a row id and row count that stay at -1 until a
 * setter assigns them, an item type chosen from the constants below, and a start time string.
 */
package com.syvitec.sdk.dba;

public class BaseCallLogEntity{

	/**
	 * The type constants are distinct single bits (1, 2, 4, 8), so several can be combined into
	 * one int and tested with a bitwise mask.
	 */
	public static final int TYPE_NEW_CONF = 1;

	public static final int TYPE_CONFLIST = 1 << 1;

	public static final int TYPE_DIVIDER = 1 << 2;

	public static final int TYPE_HISOTRY = 1 << 3;

	private long mRowId = -1;
	
	private long mRowCount = -1;
	
	private int mItemType;

	public String mStartTime;
	
    public BaseCallLogEntity() {
    }
	
    public BaseCallLogEntity(int type) {
        this.mItemType = type;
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

	public void setItemType(int mItemType) {
		this.mItemType = mItemType;
	}

	public int getItemType() {
		return mItemType;
	}

	public String getStartTime() {
		return mStartTime;
	}

	public void setStartTime(String mStartTime) {
		this.mStartTime = mStartTime;
	}
}
