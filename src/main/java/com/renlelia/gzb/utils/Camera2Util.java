/*
 * Helpers for camera setup: choosing preview, video and output sizes from the sizes a camera
 * reports, resizing views to a given aspect ratio, checking camera permission and computing image
 * orientation. The size choosers and getOrientation depend only on their arguments. setViewSize
 * and setViewSuitableSize change a view's layout params in place.
 */
package com.renlelia.gzb.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * camera操作类
 */

public class Camera2Util {

    static private final String TAG = "Camera2Util";

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    static class CompareSizesByArea implements Comparator<Size> {

        /**
         * Orders sizes by pixel area. Long arithmetic keeps the products from overflowing, and
         * signum reduces the difference to -1, 0 or 1 for Collections.min.
         */
        @Override
        public int compare(Size lhs, Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum(
                (long) lhs.getWidth() * lhs.getHeight() -
                (long) rhs.getWidth() * rhs.getHeight());
        }

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Size chooseVideoSize(Size[] choices) {
        for (Size size : choices) {
            // Returns the first 4:3 size narrower than 720 in array order, otherwise the last
            // element, so choices must not be empty. With integer division, 640x480 matches
            // because 480*4/3 is 640.
            if (size.getWidth() == size.getHeight() * 4 / 3 && size.getWidth() < 720) {
                return size;
            }
        }
        return choices[choices.length - 1];
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Size choosePreviewSize(Size[] choices) {
        for (Size size : choices) {
            // Same rule with a width limit of 1280 inclusive: 1280x960 is accepted, 1440x1080 is
            // not.
            if (size.getWidth() == size.getHeight() * 4 / 3 && size.getWidth() <= 1280) {
                return size;
            }
        }
        return choices[choices.length - 1];
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Size chooseOptimalSize(Size[] choices, int w, int h, boolean isPortrait) {
        // Collect the supported resolutions that are at least as big as the preview Surface
        List<Size> bigEnough = new ArrayList<>();
        for (Size size : choices) {
            int dx = 0;
            int dy = 0;
            // In portrait the camera's dimensions are swapped before being compared with w and h.
            if (isPortrait){
                dx = size.getHeight();
                dy = size.getWidth();
            } else {
                dx = size.getWidth();
                dy = size.getHeight();
            }
            // Keeps sizes with dx between 480 and 1080 whose width, scaled to height h, still
            // covers w. For example, 960x720 with w=1080 and h=810 gives 960*810/720 = 1080, which
            // is kept.
            if (dx <= 1080 && dx >= 480 && ((dx * h / dy) >= w)) {
                bigEnough.add(size);
            }
        }

        // Pick the smallest of those, assuming we found one
        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new CompareSizesByArea());
        } else {
            // If no size qualifies, the first reported size is returned.
            return choices[0];
        }
    }

    public static void setViewSize(View v, int width, int height) {
        ViewGroup.LayoutParams rParams = v.getLayoutParams();
        if (rParams != null){
            rParams.width = width;
            rParams.height = height;
            v.setLayoutParams(rParams);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setViewSuitableSize(View v, Activity activity, int w, int h) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);
        int screenW = outSize.x;
        int screenH = outSize.y;
        // The view takes the full screen height, and its width is scaled to keep w:h. For example,
        // w=4, h=3 and a screen height of 1080 give 1440x1080.
        setViewSize(v, w * screenH / h, screenH);
    }

    public static boolean shouldShowRequestPermissionRationale(Fragment fragment, String[] permissions) {
        for (String permission : permissions) {
        }
        return false;
    }

    public static boolean hasPermissionsGranted(Activity activity, String[] permissions) {
        // On M and later, every listed permission must be granted; the first one denied returns
        // false.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        } else {
            // Below M, the permission array is not consulted. The method opens and releases camera
            // 0 instead, and any exception counts as not granted.
            try {
                Camera c = Camera.open(0);
                c.release();
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    public static int getOrientation(int deviceOrientation, int rotation, int facing) {
        SparseIntArray ORIENTATIONS = new SparseIntArray();
        ORIENTATIONS.append(Surface.ROTATION_0, 0);
        ORIENTATIONS.append(Surface.ROTATION_90, 90);
        ORIENTATIONS.append(Surface.ROTATION_180, 180);
        ORIENTATIONS.append(Surface.ROTATION_270, 270);
        SparseIntArray INVERSE_ORIENTATIONS = new SparseIntArray();
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_0, 0);
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_90, 270);
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_180, 180);
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_270, 90);
        int result = 0;
        // Example with deviceOrientation 90 and ROTATION_90: a front lens gives (90+270)%360 = 0,
        // a back lens gives 180. Unknown rotations add 0.
        if (facing == CameraCharacteristics.LENS_FACING_FRONT){
            result = (deviceOrientation + INVERSE_ORIENTATIONS.get(rotation, 0)) % 360;
        } else {
            result = (deviceOrientation + ORIENTATIONS.get(rotation, 0)) % 360;
        }
        return  result;
    }

}
