// Stand-in for org.jmav.Camera1Enumerator, the app's renamed copy of WebRTC's org.webrtc.Camera1Enumerator (old VideoRenderer-era
// API; not served, native). Plain stand-in: no video engine runs in this build.
package org.jmav;

import android.hardware.Camera;

/** Lists the device's cameras through android.hardware.Camera; names are "Camera <index>". */
public class Camera1Enumerator implements CameraEnumerator {
    private static final String PREFIX = "Camera ";

    private final boolean captureToTexture;

    public Camera1Enumerator(boolean captureToTexture) {
        this.captureToTexture = captureToTexture;
    }

    @Override
    public String[] getDeviceNames() {
        int count;
        try {
            count = Camera.getNumberOfCameras();
        } catch (RuntimeException e) {
            count = 0;
        }
        String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            names[i] = PREFIX + i;
        }
        return names;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(index(deviceName), info);
        } catch (RuntimeException e) {
            return false;
        }
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        index(deviceName);
        return new Camera1Capturer(this, deviceName, eventsHandler, captureToTexture);
    }

    static int index(String deviceName) {
        if (deviceName == null || !deviceName.startsWith(PREFIX)) {
            throw new IllegalArgumentException("No such camera: " + deviceName);
        }
        return Integer.parseInt(deviceName.substring(PREFIX.length()));
    }
}
