// Stand-in for org.jmav.SurfaceTextureHelper, the app's renamed copy of WebRTC's org.webrtc.SurfaceTextureHelper (old VideoRenderer-era
// API; not served, native). Plain stand-in: no video engine runs in this build.
package org.jmav;

/** The texture a capturer would draw camera frames into; here only a handle. */
public class SurfaceTextureHelper {
    private final String threadName;
    private boolean disposed;

    private SurfaceTextureHelper(String threadName) {
        this.threadName = threadName;
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }

    public void dispose() {
        disposed = true;
    }
}
