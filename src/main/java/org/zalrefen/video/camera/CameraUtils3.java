/*
 * Every override of the camera helper contract has an empty body, so initialization, callback
 * setup, buffer queueing, orientation and dummy texture calls have no effect.
 */
package org.zalrefen.video.camera;

import android.hardware.Camera;

import java.util.List;

import org.zalrefen.video.ZVideoCapture;
import org.zalrefen.video.ZVideoCaptureDeviceInfo;

public class CameraUtils3 extends CameraUtilsWrapper {

	@Override
	public void Init(ZVideoCaptureDeviceInfo deviceInfo,
			List<ZVideoCaptureDeviceInfo.AndroidVideoCaptureDevice> devices) {
	}

	@Override
	public Camera openCamera(int index) {
		// Returns null for every index, so no camera is opened through this helper.
		return null;
	}

	@Override
	public void setCallback(ZVideoCapture video, int nCallbackBufferCount,
			int nCallbackBufferSize, Camera camera) {

	}

	@Override
	public void unsetCallback(Camera camera) {

	}

	@Override
	public void addCallbackBuffer(Camera camera, byte[] data) {

	}

	@Override
	public void setDisplayOrientation(Camera camera, int degrees) {
	}

	@Override
	public void setDummyTexture(Camera camera) {

	}
}
