/*
 * Mutable record for one conference room: its id, name, password, type, member and online counts,
 * and start and stop times. String fields stay null and int fields 0 until set, except that the
 * time getters never return null or empty.
 */
package org.fenvifen.constant;

public class AvcConferenceItem {

	private String mRoomID;

	private String mRoomName;

	private String mPassword;

	private int mRoomType;

	private int mAllNum;

	private int mOnlineNum;

	private String mStartTime;

	private String mStopTime;

	public String getmRoomID() {
		return mRoomID;
	}

	public String getmRoomName() {
		return mRoomName;
	}

	public String getmPassword() {
		return mPassword;
	}

	public int getmRoomType() {
		return mRoomType;
	}

	public int getmAllNum() {
		return mAllNum;
	}

	public int getmOnlineNum() {
		return mOnlineNum;
	}

	public String getmStartTime() {
		// A null or empty start time reads as "00:00:00"; setting "" then calling this returns
		// "00:00:00", not "".
		return this.mStartTime == null || this.mStartTime.length() == 0 ? "00:00:00"
				: this.mStartTime;
	}

	public String getmStopTime() {
		// A null or empty stop time also reads as "00:00:00".
		return this.mStopTime == null || this.mStopTime.length() == 0 ? "00:00:00"
				: this.mStopTime;
	}

	public void setmRoomID(String mRoomID) {
		this.mRoomID = mRoomID;
	}

	public void setmRoomName(String mRoomName) {
		this.mRoomName = mRoomName;
	}

	public void setmPassword(String mPassword) {
		this.mPassword = mPassword;
	}

	public void setmRoomType(int mRoomType) {
		this.mRoomType = mRoomType;
	}

	public void setmAllNum(int mAllNum) {
		this.mAllNum = mAllNum;
	}

	public void setmOnlineNum(int mOnlineNum) {
		this.mOnlineNum = mOnlineNum;
	}

	public void setmStartTime(String mStartTime) {
		this.mStartTime = mStartTime;
	}

	public void setmStopTime(String mStopTime) {
		this.mStopTime = mStopTime;
	}
}
