// Stand-in for org.jmav.CameraVideoCapturer, the app's renamed copy of WebRTC's org.webrtc.CameraVideoCapturer (old VideoRenderer-era
// API; not served, native). Plain stand-in: no video engine runs in this build.
package org.jmav;

public interface CameraVideoCapturer extends VideoCapturer {

    interface CameraEventsHandler {
        void onCameraError(String errorDescription);

        void onCameraDisconnected();

        void onCameraFreezed(String errorDescription);

        void onCameraOpening(String cameraName);

        void onFirstFrameAvailable();

        void onCameraClosed();
    }

    /** Told when a camera switch has finished. */
    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);
}
