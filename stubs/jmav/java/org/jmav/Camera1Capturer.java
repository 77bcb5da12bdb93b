// Stand-in for org.jmav.Camera1Capturer, the app's renamed copy of WebRTC's org.webrtc.Camera1Capturer (old VideoRenderer-era
// API; not served, native). Plain stand-in: no video engine runs in this build.
package org.jmav;

import android.content.Context;

/**
 * A capturer for one camera. No capture engine is present, so starting reports a failed start
 * (onCapturerStarted(false) and onCameraError) instead of producing frames.
 */
class Camera1Capturer implements CameraVideoCapturer {
    private final CameraEnumerator enumerator;
    private final CameraEventsHandler eventsHandler;
    private String deviceName;
    private CapturerObserver observer;
    private boolean disposed;

    Camera1Capturer(CameraEnumerator enumerator, String deviceName, CameraEventsHandler eventsHandler,
                    boolean captureToTexture) {
        this.enumerator = enumerator;
        this.deviceName = deviceName;
        this.eventsHandler = eventsHandler;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                           CapturerObserver capturerObserver) {
        this.observer = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        if (disposed) {
            throw new IllegalStateException("capturer is disposed");
        }
        Logging.w("Camera1Capturer", "no capture engine, " + deviceName + " can't start ("
                + width + "x" + height + "@" + framerate + ")");
        if (eventsHandler != null) {
            eventsHandler.onCameraOpening(deviceName);
        }
        if (observer != null) {
            observer.onCapturerStarted(false);
        }
        if (eventsHandler != null) {
            eventsHandler.onCameraError("Camera capture is not available");
        }
    }

    @Override
    public void stopCapture() throws InterruptedException {
        if (observer != null) {
            observer.onCapturerStopped();
        }
        if (eventsHandler != null) {
            eventsHandler.onCameraClosed();
        }
    }

    @Override
    public void dispose() {
        disposed = true;
        observer = null;
    }

    /** Moves to the next camera of the enumerator. */
    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        String[] names = enumerator.getDeviceNames();
        if (names.length < 2) {
            if (switchEventsHandler != null) {
                switchEventsHandler.onCameraSwitchError("No camera to switch to");
            }
            return;
        }
        int next = 0;
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(deviceName)) {
                next = (i + 1) % names.length;
            }
        }
        deviceName = names[next];
        if (switchEventsHandler != null) {
            switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(deviceName));
        }
    }
}
