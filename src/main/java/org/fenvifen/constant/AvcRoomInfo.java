/*
 * Mutable state for the current room: identity, password, domain, active group, a handle number
 * and flags for meeting, discussion and hand-raising. It also holds a node id whose emptiness
 * decides is3GCHOnline. Every string starts as "" and every flag as false, and clear returns the
 * object to exactly that state so it can be reused.
 */
package org.fenvifen.constant;

// 观察，但不举手发言，有人申请发言，举手/取消举手，发言状态（自己是否在发言）i
public class AvcRoomInfo {

	private String mRoomID;

	private String mRoomName;

	private String mRoomPwd;

	private String mRoomDomain;

	private String mRoomActiveGrpID;

	private int mHandleID;

	private boolean mIsMeeting;

	private boolean mIsStartHandle;

	private boolean mIsDiscuss;

	private boolean mIsHandsup;

	private String m3GCNodeID;

	/**
	 * Strings start as "", not null, so getters return empty text until set.
	 */
	public AvcRoomInfo() {
		this.mRoomID = "";
		this.mRoomName = "";
		this.mRoomPwd = "";
		this.mRoomDomain = "";
		this.mRoomActiveGrpID = "";
		this.mHandleID = 0;
		this.mIsMeeting = false;
		this.mIsDiscuss = false;
		setmIsStartHandle(false);
		this.mIsHandsup = false;
		this.m3GCNodeID = "";
	}

	/**
	 * Resets every field to its constructor value, including the node id, so is3GCHOnline turns
	 * false afterwards.
	 */
	public void clear() {
		this.mRoomID = "";
		this.mRoomName = "";
		this.mRoomPwd = "";
		this.mRoomDomain = "";
		this.mRoomActiveGrpID = "";
		this.mHandleID = 0;
		this.mIsMeeting = false;
		this.mIsDiscuss = false;
		this.mIsStartHandle = false;
		this.mIsHandsup = false;
		this.m3GCNodeID = "";
	}

	public String getmRoomID() {
		return mRoomID;
	}

	public String getmRoomName() {
		return mRoomName;
	}

	public void setmRoomID(String mRoomID) {
		this.mRoomID = mRoomID;
	}

	public void setmRoomName(String mRoomName) {
		this.mRoomName = mRoomName;
	}

	public void setmRoomPwd(String mRoomPwd) {
		this.mRoomPwd = mRoomPwd;
	}

	public String getmRoomPwd() {
		return this.mRoomPwd;
	}

	public void setmRoomDomain(String domain) {
		this.mRoomDomain = domain;
	}

	public String getmRoomDomain() {
		return this.mRoomDomain;
	}

	public void setmHandleID(int mHandleID) {
		this.mHandleID = mHandleID;
	}

	public int getmHandleID() {
		return this.mHandleID;
	}

	public void setmIsMeeting(boolean mIsMeeting) {
		this.mIsMeeting = mIsMeeting;
	}

	public boolean ismIsMeeting() {
		return this.mIsMeeting;
	}

	public void setmIsDiscuss(boolean mIsDiscuss) {
		this.mIsDiscuss = mIsDiscuss;
	}

	public boolean ismIsDiscuss() {
		return this.mIsDiscuss;
	}

	public void setmIsStartHandle(boolean mIsStartHandle) {
		this.mIsStartHandle = mIsStartHandle;
	}

	public boolean ismIsStartHandle() {
		return this.mIsStartHandle;
	}

	public void setmIsHandsup(boolean mIsHandsup) {
		this.mIsHandsup = mIsHandsup;
	}

	public boolean ismIsHandsup() {
		return this.mIsHandsup;
	}

	public void setmRoomActiveGrpID(String mRoomActiveGrpID) {
		this.mRoomActiveGrpID = mRoomActiveGrpID;
	}

	public String getmRoomActiveGrpID() {
		return this.mRoomActiveGrpID;
	}

	public void setM3GCNodeID(String m3GCNodeID) {
		this.m3GCNodeID = m3GCNodeID;
	}

	public String getM3GCNodeID() {
		return this.m3GCNodeID;
	}

	public boolean is3GCHOnline() {
		// Online means the node id is non-empty. Because length() is called on it, it must never
		// be set to null; the constructor and clear both keep it as "".
		return this.m3GCNodeID.length() > 0;
	}
}
