/*
 * Declares native receive-side file transfer calls. Open returns a long handle, which every other
 * call takes to read length, transferred bytes, network state, bitrate or percent, until Close.
 */
package org.fenvifen.jni;

public class FileRX {
	public static native long Open(long chid, long tranid, String cid, String name, String tdid, String sip, int sport, String type);
	public static native long GetFileLength(long handle);
	public static native long GetFileTransferredBytes(long handle);
	public static native int GetNetworkState(long handle);
	public static native int GetBitrate(long handle);
	public static native int GetPercent(long handle);
	public static native void Close(long handle);
}
