/*
 * Utils jeEvent that carries a single upload directory string.
 */
package com.syvitec.sdk.smack.ext.utils.packet;

public class UploadBlackBoxEvent extends UtilsEvent {

	private String mUploadDir;

	public String getUploadDir() {
		return mUploadDir;
	}

	public void setUploadDir(String dir) {
		mUploadDir = dir;
	}

}
