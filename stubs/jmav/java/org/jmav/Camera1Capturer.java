// Stand-in for org.jmav.Camera1Capturer, the app's renamed copy of WebRTC's org.webrtc.Camera1Capturer (old VideoRenderer-era
// API; not served, native). Plain stand-in: no video engine runs in this build.
package org.jmav;

import android.content.Context;
import android.hardware.Camera;
import android.os.SystemClock;

/**
 * A capturer for one camera through android.hardware.Camera: starting opens the camera and its
 * preview, and each preview frame (NV21) goes to the observer, the first one also to the events
 * handler. A camera that can't be opened reports a failed start (onCapturerStarted(false) and
 * onCameraError). There is no encoder: frames are handed on as bytes only.
 */
class Camera1Capturer implements CameraVideoCapturer {
    private final CameraEnumerator enumerator;
    private final CameraEventsHandler eventsHandler;
    private String deviceName;
    private CapturerObserver observer;
    private boolean disposed;
    private Camera camera;
    private int width;
    private int height;
    private boolean firstFrame;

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
        this.width = width;
        this.height = height;
        if (eventsHandler != null) {
            eventsHandler.onCameraOpening(deviceName);
        }
        if (!open()) {
            if (observer != null) {
                observer.onCapturerStarted(false);
            }
            if (eventsHandler != null) {
                eventsHandler.onCameraError("Camera " + deviceName + " can't be opened");
            }
            return;
        }
        if (observer != null) {
            observer.onCapturerStarted(true);
        }
    }

    /** Opens deviceName and starts its preview; returns false when the camera can't be used. */
    private boolean open() {
        try {
            camera = Camera.open(Camera1Enumerator.index(deviceName));
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(width, height);
            camera.setParameters(parameters);
            firstFrame = true;
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera c) {
                    if (firstFrame && eventsHandler != null) {
                        eventsHandler.onFirstFrameAvailable();
                    }
                    firstFrame = false;
                    if (observer != null) {
                        observer.onByteBufferFrameCaptured(data, width, height, 0,
                                SystemClock.elapsedRealtime() * 1000000L);
                    }
                }
            });
            camera.startPreview();
            return true;
        } catch (RuntimeException e) {
            Logging.w("Camera1Capturer", "camera " + deviceName + " failed: " + e);
            close();
            return false;
        }
    }

    private void close() {
        if (camera != null) {
            try {
                camera.setPreviewCallback(null);
                camera.stopPreview();
            } finally {
                camera.release();
                camera = null;
            }
        }
    }

    @Override
    public void stopCapture() throws InterruptedException {
        close();
        if (observer != null) {
            observer.onCapturerStopped();
        }
        if (eventsHandler != null) {
            eventsHandler.onCameraClosed();
        }
    }

    @Override
    public void dispose() {
        close();
        disposed = true;
        observer = null;
    }

    /** Moves to the next camera of the enumerator, reopening it when capture is running. */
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
        if (camera != null) {
            close();
            if (!open()) {
                if (switchEventsHandler != null) {
                    switchEventsHandler.onCameraSwitchError("Camera " + deviceName + " can't be opened");
                }
                return;
            }
        }
        if (switchEventsHandler != null) {
            switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(deviceName));
        }
    }
}
