package org.zalrefen.video;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

/**
 * The cameras found on the device for video capture, filled by a CameraUtilsWrapper's Init.
 */
public class ZVideoCaptureDeviceInfo {

    /**
     * One camera: its index for Camera.open, a name, which way it faces and how its image is
     * turned.
     */
    public static class AndroidVideoCaptureDevice {
        public String deviceUniqueName;
        public int index;
        public boolean frontFacing;
        public int orientation;

        public AndroidVideoCaptureDevice(int index, String deviceUniqueName, boolean frontFacing, int orientation) {
            this.index = index;
            this.deviceUniqueName = deviceUniqueName;
            this.frontFacing = frontFacing;
            this.orientation = orientation;
        }
    }

    public final List<AndroidVideoCaptureDevice> deviceList = new ArrayList<>();

    /**
     * The device with the given name; null when there is none.
     */
    public AndroidVideoCaptureDevice getDevice(String deviceUniqueName) {
        for (AndroidVideoCaptureDevice device : deviceList) {
            if (device.deviceUniqueName.equals(deviceUniqueName)) {
                return device;
            }
        }
        return null;
    }

    public int getNumberOfDevices() {
        return deviceList.size();
    }

    /**
     * Describes a camera of Camera.getCameraInfo.
     */
    public static AndroidVideoCaptureDevice describe(int index, Camera.CameraInfo info) {
        boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        String name = "Camera " + index + ", Facing " + (front ? "front" : "back") + ", Orientation " + info.orientation;
        return new AndroidVideoCaptureDevice(index, name, front, info.orientation);
    }
}
