/*
 * Delivers camera preview frames to the capture object through preallocated buffers, overriding
 * the callback, buffer and orientation calls of its parent.
 */
package org.zalrefen.video.camera;

import android.hardware.Camera;

import org.zalrefen.video.ZVideoCapture;

public class CameraUtils8 extends CameraUtils5 {

	private boolean _ownsBuffers = true;

	@Override
	public void setCallback(ZVideoCapture video, int nCallbackBufferCount,
			int nCallbackBufferSize, Camera camera) {

		// A count of 3 and a size of 460800 queues three separate 460800-byte arrays; a count of
		// zero or less queues none.
		for (int i = 0; i < nCallbackBufferCount; i++) {
			camera.addCallbackBuffer(new byte[nCallbackBufferSize]);
		}
		camera.setPreviewCallbackWithBuffer(video);
		_ownsBuffers = true;
	}

	@Override
	public void unsetCallback(Camera camera) {
		camera.setPreviewCallbackWithBuffer(null);
	}

	@Override
	public void addCallbackBuffer(Camera camera, byte[] data) {
		// While the flag is set, arrays handed back after a frame is consumed are queued again for
		// reuse.
		if (_ownsBuffers) {
			camera.addCallbackBuffer(data);
		}
	}

	@Override
	public void setDisplayOrientation(Camera camera, int degrees) {
		camera.setDisplayOrientation(degrees);
	}

}
