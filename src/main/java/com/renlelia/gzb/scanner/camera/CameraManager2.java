package com.renlelia.gzb.scanner.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.syvitec.sdk.utils.log.Logger;

import java.io.IOException;
import java.util.List;

/**
 * The scanner's camera: opens the back camera on a preview surface in portrait, picks the preview
 * size nearest to the screen, hands one preview frame at a time to the scanner's handler, and
 * drives the torch and the zoom (pinch and double tap). The frames are the camera's NV21 data, the
 * luminance plane first, as the decoder reads them.
 */
public class CameraManager2 {

    private static final String TAG = "CameraManager2";

    private final Context mContext;
    private Camera mCamera;
    private Point mCameraResolution;
    private boolean mPreviewing = false;
    private int mZoomBase = 0;

    public CameraManager2(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public synchronized boolean isOpen() {
        return mCamera != null;
    }

    /**
     * Opens the camera and shows its preview on the surface.
     *
     * @throws IOException      when the preview can't be shown on the surface
     * @throws RuntimeException when there is no camera or it can't be opened
     */
    public synchronized void openCamera(SurfaceHolder holder) throws IOException {
        Camera camera = mCamera;
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new RuntimeException("No camera can be opened");
            }
            mCamera = camera;
        }
        camera.setPreviewDisplay(holder);
        configure(camera);
    }

    private void configure(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        Point screen = screenResolution();
        // The preview is shown turned by 90 degrees, so the camera's long side matches the screen
        // height.
        Camera.Size best = bestPreviewSize(parameters, Math.max(screen.x, screen.y), Math.min(screen.x, screen.y));
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        try {
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            Logger.w(TAG, "camera rejected the parameters: " + e);
        }
        camera.setDisplayOrientation(90);
        Camera.Size size = camera.getParameters().getPreviewSize();
        mCameraResolution = size != null ? new Point(size.width, size.height) : screen;
    }

    private Point screenResolution() {
        WindowManager manager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        if (manager != null) {
            Display display = manager.getDefaultDisplay();
            display.getSize(point);
        }
        if (point.x <= 0 || point.y <= 0) {
            point.set(mContext.getResources().getDisplayMetrics().widthPixels,
                    mContext.getResources().getDisplayMetrics().heightPixels);
        }
        return point;
    }

    private static Camera.Size bestPreviewSize(Camera.Parameters parameters, int width, int height) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes == null || sizes.isEmpty()) {
            return parameters.getPreviewSize();
        }
        Camera.Size best = null;
        long bestDiff = Long.MAX_VALUE;
        for (Camera.Size size : sizes) {
            long diff = Math.abs((long) size.width - width) + Math.abs((long) size.height - height);
            if (diff < bestDiff) {
                bestDiff = diff;
                best = size;
            }
        }
        return best;
    }

    public synchronized void closeCamera() {
        if (mCamera != null) {
            stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public synchronized void startPreview() {
        if (mCamera != null && !mPreviewing) {
            mCamera.startPreview();
            mPreviewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (mCamera != null && mPreviewing) {
            mCamera.setOneShotPreviewCallback(null);
            mCamera.stopPreview();
            mPreviewing = false;
        }
    }

    /**
     * Asks for the next preview frame; it arrives at the handler as a message with the given what
     * and the frame bytes as its obj.
     */
    public synchronized void requestPreviewFrame(final Handler handler, final int message) {
        if (mCamera == null || !mPreviewing || handler == null) {
            return;
        }
        mCamera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                Message.obtain(handler, message, data).sendToTarget();
            }
        });
    }

    /**
     * The preview size in camera orientation (x is the long side).
     */
    public synchronized Point getCameraResolution() {
        return mCameraResolution;
    }

    /**
     * The camera's current preview size; null when the camera is closed.
     */
    public synchronized Camera.Size getPreviewSize() {
        if (mCamera == null) {
            return null;
        }
        return mCamera.getParameters().getPreviewSize();
    }

    public synchronized void openFlashLight() {
        setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public synchronized void closeFlashLight() {
        setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    private void setFlashMode(String mode) {
        if (mCamera == null) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        if (modes != null && modes.contains(mode)) {
            parameters.setFlashMode(mode);
            mCamera.setParameters(parameters);
        }
    }

    /**
     * Remembers the current zoom as the base of the next pinch.
     */
    public synchronized void updateZoomBase() {
        if (mCamera != null && mCamera.getParameters().isZoomSupported()) {
            mZoomBase = mCamera.getParameters().getZoom();
        }
    }

    /**
     * Zooms by a pinch's scale factor relative to the zoom base: spreading the fingers to twice
     * their distance moves half of the zoom range.
     */
    public synchronized void zoom(float scale) {
        if (mCamera == null) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        if (!parameters.isZoomSupported()) {
            return;
        }
        int max = parameters.getMaxZoom();
        int zoom = (int) (mZoomBase + (scale - 1f) * max / 2f);
        setZoom(parameters, Math.max(0, Math.min(max, zoom)));
    }

    /**
     * Double tap: zooms halfway in, or back out when already zoomed in.
     */
    public synchronized void doubleTapZoom() {
        if (mCamera == null) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        if (!parameters.isZoomSupported()) {
            return;
        }
        int max = parameters.getMaxZoom();
        int target = parameters.getZoom() > 0 ? 0 : max / 2;
        setZoom(parameters, target);
        mZoomBase = target;
    }

    private void setZoom(Camera.Parameters parameters, int zoom) {
        if (parameters.getZoom() != zoom) {
            parameters.setZoom(zoom);
            mCamera.setParameters(parameters);
        }
    }
}
