/*
 * Routes Permissions4M results for GzbVideoInCallFragment by request code: 10 goes to the camera
 * callbacks and 11 to the audio callbacks, matching the fragment's CAMERA_CODE and AUDIO_CODE. The
 * library reaches these methods after the fragment forwards onRequestPermissionsResult to it, and
 * only the camera code has a custom rationale.
 */
package com.renlelia.gzb.ui.fragment;

import android.content.Intent;

import com.joker.api.Permissions4M;
import com.joker.api.PermissionsProxy;

public class GzbVideoInCallFragment$$PermissionsProxy implements PermissionsProxy<GzbVideoInCallFragment> {

    public void startSyncRequestPermissionsMethod(Object source) {
        startSyncRequestPermissionsMethod((GzbVideoInCallFragment) source);
    }

    /**
     * Dispatches a granted permission request to the fragment by its request code.
     */
    @Override
    public void granted(GzbVideoInCallFragment source, int requestCode) {
        switch (requestCode) {
            case 10:
                source.cameraGranted();
                break;
            case 11:
                source.audioGranted();
                break;
            default:
                break;

        }
    }

    @Override
    public void denied(GzbVideoInCallFragment source, int requestCode) {
        switch (requestCode) {
            case 10:
                source.cameraDenied();
                break;
            case 11:
                source.audioDenied();
                break;
            default:
                break;
        }
    }

    @Override
    public void rationale(GzbVideoInCallFragment source, int requestCode) {

    }

    /**
     * Returns true only for 0xa (10), after the fragment re-requests the camera permission through
     * the rationale path. Any other code, including audio code 11, returns false.
     */
    @Override
    public boolean customRationale(GzbVideoInCallFragment source, int requestCode) {
        boolean handle;
        switch (requestCode) {
            case 0xa:
                source.cameraCustomRationale();
                handle = true;
                break;
            default:
                handle = false;
                break;
        }

        return handle;
    }

    @Override
    public void intent(GzbVideoInCallFragment source, int requestCode, Intent intent) {
        // 这里不做干涉
    }

    /**
     * Requests with code 0, which no switch above matches, so a result for this request falls
     * through to the default branches.
     */
    public void startSyncRequestPermissionsMethod(GzbVideoInCallFragment source) {
        Permissions4M.requestPermission(source, "null", 0);
    }
}
