/*
 * Dispatches Permissions4M callbacks for MainActivity to its methods by request code; only request
 * code 100 has handlers here.
 */
package com.renlelia.gzb.ui.activity;

import android.content.Intent;

import com.joker.api.Permissions4M;
import com.joker.api.PermissionsProxy;

public class MainActivity$$PermissionsProxy implements PermissionsProxy<com.renlelia.gzb.ui.activity.MainActivity> {

    /**
     * Untyped entry point: casts the target and delegates to the typed overload, so any target
     * that is not a MainActivity throws ClassCastException.
     */
    public void startSyncRequestPermissionsMethod(Object target) {
        startSyncRequestPermissionsMethod((com.renlelia.gzb.ui.activity.MainActivity) target);
    }

    public void startSyncRequestPermissionsMethod(com.renlelia.gzb.ui.activity.MainActivity target) {
        Permissions4M.requestPermission(target, "null", 0);
    }

    @Override
    public void granted(com.renlelia.gzb.ui.activity.MainActivity target, int requestCode) {
        switch (requestCode) {
        }
    }

    @Override
    public void denied(com.renlelia.gzb.ui.activity.MainActivity target, int requestCode) {
        // A denial of request 100 is forwarded to MainActivity.permissionsDenied; other codes do
        // nothing.
        switch (requestCode) {
            case 100:
                target.permissionsDenied(100);
                break;
        }
    }

    @Override
    public void rationale(com.renlelia.gzb.ui.activity.MainActivity target, int requestCode) {
        switch (requestCode) {
        }
    }

    @Override
    public boolean customRationale(com.renlelia.gzb.ui.activity.MainActivity target, int requestCode) {
        // Returns true only when MainActivity handled the rationale itself, which happens for
        // request 100 through cameraCustomRationale; every other code yields false.
        boolean permissionProxyProcessState = true;
        switch (requestCode) {
            case 100:
                target.cameraCustomRationale(requestCode);
                break;
            default:
                permissionProxyProcessState = false;
                break;
        }
        return permissionProxyProcessState;
    }

    @Override
    public void intent(com.renlelia.gzb.ui.activity.MainActivity target, int requestCode, Intent intent) {
        switch (requestCode) {
        }
    }
}
