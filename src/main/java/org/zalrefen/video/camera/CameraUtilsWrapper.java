package org.zalrefen.video.camera;

import android.hardware.Camera;
import android.os.Build;

import java.util.List;

import org.zalrefen.video.ZVideoCapture;
import org.zalrefen.video.ZVideoCaptureDeviceInfo;

/**
 * Camera calls that differ between platform levels, behind one interface: listing the cameras,
 * opening one, delivering preview frames and turning the preview.
 */
public abstract class CameraUtilsWrapper {

    /**
     * The implementation for this device's platform level.
     */
    public static CameraUtilsWrapper getInstance() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            return new CameraUtils8();
        }
        return new CameraUtils3();
    }

    public abstract void Init(ZVideoCaptureDeviceInfo deviceInfo,
                              List<ZVideoCaptureDeviceInfo.AndroidVideoCaptureDevice> devices);

    public abstract Camera openCamera(int index);

    public abstract void setCallback(ZVideoCapture video, int nCallbackBufferCount,
                                     int nCallbackBufferSize, Camera camera);

    public abstract void unsetCallback(Camera camera);

    public abstract void addCallbackBuffer(Camera camera, byte[] data);

    public abstract void setDisplayOrientation(Camera camera, int degrees);

    public abstract void setDummyTexture(Camera camera);
}
