/*
 * Adapter that Permissions4M calls back into for NameCardActivity. Only request code 100 gets
 * handling: a denial calls the activity's permissionsDenied, and a custom rationale calls
 * cameraCustomRationale and reports true. Every other code falls through with no action, and
 * customRationale returns false for it.
 */
package com.renlelia.gzb.ui.activity;

import android.content.Intent;

import com.joker.api.Permissions4M;
import com.joker.api.PermissionsProxy;

public class NameCardActivity$$PermissionsProxy implements PermissionsProxy<NameCardActivity> {

    /**
     * Untyped entry point; it casts to NameCardActivity and hands off to the typed overload below,
     * so any other host type fails with a ClassCastException.
     */
    public void startSyncRequestPermissionsMethod(Object object) {
        startSyncRequestPermissionsMethod((NameCardActivity) object);
    }

    @Override
    public void granted(NameCardActivity instance, int requestCode) {

    }

    @Override
    public void denied(NameCardActivity instance, int requestCode) {
        switch(requestCode) {
            case 100:
                instance.permissionsDenied(100);
            break;
        }
    }

    @Override
    public void rationale(NameCardActivity instance, int requestCode) {
    }
    @Override
    public boolean customRationale(NameCardActivity instance, int requestCode) {
        // Returning true marks the rationale as handled by the activity, which re-requests the
        // permission itself; codes other than 100 return false.
        switch(requestCode) {
            case 100:
            instance.cameraCustomRationale(requestCode);
            return true;
        }
        return false;
    }

    @Override
    public void intent(NameCardActivity instance, int requestCode, Intent intent) {
    }

    public void startSyncRequestPermissionsMethod(NameCardActivity host) {
        Permissions4M.requestPermission(host, "null", 0);
    }
}
