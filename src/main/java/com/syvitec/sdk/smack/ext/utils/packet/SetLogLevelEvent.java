package com.syvitec.sdk.smack.ext.utils.packet;

/**
 * Push asking the client to change its log level (setLogLevel): 1 error, 2 warn, 3 info,
 * 4 debug, 5 verbose. Defaults to 5 when the event carries no level.
 */
public class SetLogLevelEvent extends UtilsEvent {

	private int mLevel = 5;

	public int getLevel() {
		return mLevel;
	}

	public void setLevel(int level) {
		mLevel = level;
	}
}
