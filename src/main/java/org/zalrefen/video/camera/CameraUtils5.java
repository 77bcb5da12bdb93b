package org.zalrefen.video.camera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;

import java.io.IOException;
import java.util.List;

import org.zalrefen.video.ZVideoCapture;
import org.zalrefen.video.ZVideoCaptureDeviceInfo;

/**
 * Camera calls of platforms with several cameras: the cameras are listed with their facing and
 * orientation, opened by index, and frames come through a plain preview callback (no buffers).
 */
public class CameraUtils5 extends CameraUtilsWrapper {

    @Override
    public void Init(ZVideoCaptureDeviceInfo deviceInfo,
                     List<ZVideoCaptureDeviceInfo.AndroidVideoCaptureDevice> devices) {
        int count = Camera.getNumberOfCameras();
        for (int i = 0; i < count; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            ZVideoCaptureDeviceInfo.AndroidVideoCaptureDevice device = ZVideoCaptureDeviceInfo.describe(i, info);
            if (devices != null) {
                devices.add(device);
            }
            if (deviceInfo != null && deviceInfo.deviceList != devices) {
                deviceInfo.deviceList.add(device);
            }
        }
    }

    @Override
    public Camera openCamera(int index) {
        return Camera.open(index);
    }

    @Override
    public void setCallback(ZVideoCapture video, int nCallbackBufferCount,
                            int nCallbackBufferSize, Camera camera) {
        camera.setPreviewCallback(video);
    }

    @Override
    public void unsetCallback(Camera camera) {
        camera.setPreviewCallback(null);
    }

    @Override
    public void addCallbackBuffer(Camera camera, byte[] data) {
        // Plain callbacks use the camera's own buffers; nothing to hand back.
    }

    @Override
    public void setDisplayOrientation(Camera camera, int degrees) {
        camera.setDisplayOrientation(degrees);
    }

    /**
     * Gives the camera an off-screen texture to preview into, so that frames flow without a
     * visible preview surface.
     */
    @Override
    public void setDummyTexture(Camera camera) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                camera.setPreviewTexture(new SurfaceTexture(42));
            } catch (IOException e) {
                // The preview then needs a surface.
            }
        }
    }
}
