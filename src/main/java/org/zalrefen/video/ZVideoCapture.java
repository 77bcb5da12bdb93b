package org.zalrefen.video;

import android.hardware.Camera;

import org.zalrefen.video.camera.CameraUtilsWrapper;

/**
 * Receives the camera's preview frames for the video engine. The frames go to the listener set
 * with {@link #setFrameListener}, and each buffer is handed back to the camera afterwards so that
 * it can be filled again.
 */
public class ZVideoCapture implements Camera.PreviewCallback {

    /**
     * Gets each preview frame (NV21).
     */
    public interface FrameListener {
        void onFrame(byte[] data, int length);
    }

    private final CameraUtilsWrapper cameraUtils;
    private FrameListener frameListener;
    private long frameCount = 0;

    public ZVideoCapture(CameraUtilsWrapper cameraUtils) {
        this.cameraUtils = cameraUtils;
    }

    public void setFrameListener(FrameListener listener) {
        this.frameListener = listener;
    }

    public long getFrameCount() {
        return frameCount;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (data == null) {
            return;
        }
        frameCount++;
        FrameListener listener = frameListener;
        if (listener != null) {
            listener.onFrame(data, data.length);
        }
        if (cameraUtils != null && camera != null) {
            cameraUtils.addCallbackBuffer(camera, data);
        }
    }
}
