/*
 * Carries one user's presence update: the user id, client status and online status.
 */
package com.syvitec.sdk.event;

import com.syvitec.sdk.contact.data.ClientStatus;
import com.syvitec.sdk.contact.data.UserOnLineStatus;

/**
 * @TODO : Presence通知推送eventBus定义
 */
public class PresenceEvent {

	String userId;
	ClientStatus status;
	/**
	 * Starts null, and toString prints null until setUserOnLineStatus is called.
	 */
	UserOnLineStatus mUserOnLineStatus = null;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public ClientStatus getStatus() {
		return status;
	}

	/**
	 * Pairs with getStatus despite the different name, so JavaBeans-style introspection sees a
	 * read-only status and a write-only clientStatus.
	 */
	public void setClientStatus(ClientStatus status) {
		this.status = status;
	}

	public void setUserOnLineStatus(UserOnLineStatus userOnLineStatus) {
		mUserOnLineStatus = userOnLineStatus;
	}
	public UserOnLineStatus getUserOnLineStatus() {
		return mUserOnLineStatus;
	}

	@Override
	public String toString() {
		return "PresenceEvent{" +
				"userId='" + userId + '\'' +
				", status=" + status +
				", mUserOnLineStatus=" + mUserOnLineStatus +
				'}';
	}
}
