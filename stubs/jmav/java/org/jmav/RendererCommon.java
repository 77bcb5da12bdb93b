// Stand-in for org.jmav.RendererCommon, the app's renamed copy of WebRTC's org.webrtc.RendererCommon (old VideoRenderer-era
// API; not served, native). Plain stand-in: no video engine runs in this build.
package org.jmav;

public class RendererCommon {

    /** Callbacks about the first frame and frame size changes of a renderer. */
    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }

    public enum ScalingType {
        SCALE_ASPECT_FIT,
        SCALE_ASPECT_FILL,
        SCALE_ASPECT_BALANCED
    }
}
