/*
 * Declares native send-side file transfer calls. Open takes a filename and command and returns a
 * long handle, which the query calls and Close then take.
 */
package org.fenvifen.jni;

public class FileTX {
	public static native long Open(String filename, String command);
	public static native long GetFileLength(long handle);
	public static native long GetFileTransferredBytes(long handle);
	public static native int GetNetworkState(long handle);
	public static native int GetBitrate(long handle);
	public static native int GetPercent(long handle);
	public static native void Close(long handle);
}
