package org.fenvifen.jni;

/**
 * Thin static bridge to the native SDK; every method here is implemented in the libraries loaded
 * below, so calling any of them before this class initialises fails.
 */
public class AvcComm {
    static {
        // Libraries load in this order, so a library that needs symbols from an earlier one finds
        // them already present.
        try {
            System.loadLibrary("MEDEC");
            System.loadLibrary("audec");
            System.loadLibrary("Avmedia");
            System.loadLibrary("SingleDecode");
            System.loadLibrary("netec");
            System.loadLibrary("avconrtc");
            System.loadLibrary("avconsdk");
        } catch (Exception e) {
            System.err.println("WARNING: Could not load library!");
        }
    }

    public static native void Login(String cookie, String imsid, String password, String alias, String domain);

    public static native void Logout(String direct);

    public static native String GetDomain();

    public static native void SetStatus(String status);

    /**
     * The callback setters take a plain Object; the native side looks up methods on it by name, so
     * renaming a handler method such as OnLogin breaks delivery without any compile error.
     */
    public static native void SetImsEvent(Object eventsca);

    public static native void SetSysEvent(Object eventsca);

    public static native void SetMonEvent(Object mca);

    public static native void SetMmsEvent(Object mms);

    public static native void SetRecEvent(Object rec);

    public static native void SetExtEvent(Object ext);

    public static native void GetMonGroupInfo(String userid);

    public static native void GetMonDevInfo(String dpid);

    public static native void GetMonChlInfo(String did);

    /**
     * Connect to the service.
     *
     * @param address   the address of the service
     * @param port      the port of the service
     */
    public static native void Connect(String address, int port);

    public static native void Disconnect();

    /**
     * Start the native session.
     *
     * @param caller        the callback object
     * @param error         the error callback object
     * @param path          the working path
     * @param port          the port
     * @param useSSLSocket  whether to use an SSL socket
     */
    public static native void Start(Object caller, Object error, String path, int port, boolean useSSLSocket);

    public static native void Stop();

    /**
     * set video protocol.
     *
     * @param protocol
     */
    public static native void SetVideoProtocol(String protocol);

    /**
     * set audio protocol.
     *
     * @param protocol
     */
    public static native void SetAudioProtocol(String protocol);

    /**
     * set if should enable mcu feature.
     * @param useMcu true: enable mcu feature; false: disable mcu feature.
     */
    public static native void SetUseMcu(boolean useMcu);

    /**
     * Every argument is passed as a String, port included, so callers must format numbers
     * themselves.
     */
    public static native void OpenMediaReciever(String roomid, String ip, String port, String cid, String name, String mid,
                                                String cidType, String tdid, String token, String mgcCode);

    public static native void CloseMediaReciever();

}
