/*
 * Routes Permissions4M permission results for AppWebViewActivity by request code. Only code 100 is
 * handled: a denial goes to permissionsDenied and a rationale prompt goes to
 * permissionsCustomRationale. Grant, default rationale and intent callbacks are ignored.
 * startSyncRequestPermissionsMethod passes the activity to Permissions4M.requestPermission to
 * start a request.
 */
package com.renlelia.gzb.ui.activity;

import android.content.Intent;

import com.joker.api.Permissions4M;
import com.joker.api.PermissionsProxy;

public class AppWebViewActivity$$PermissionsProxy implements PermissionsProxy<AppWebViewActivity> {

    @Override
    public void granted(final AppWebViewActivity target, final int requestCode) {
    }

    @Override
    public void denied(final AppWebViewActivity target, final int requestCode) {
        switch (requestCode) {
            case 100:
                target.permissionsDenied(100);
                break;
            default:
                break;
        }
    }

    @Override
    public void rationale(final AppWebViewActivity target, final int requestCode) {
    }

    @Override
    public boolean customRationale(final AppWebViewActivity target, final int requestCode) {
        // Returning true tells Permissions4M that the activity showed its own rationale for code
        // 100. Every other code returns false.
        switch (requestCode) {
            case 100:
                target.permissionsCustomRationale(requestCode);
                return true;
            default:
                return false;
        }
    }

    @Override
    public void intent(final AppWebViewActivity target, final int requestCode, final Intent data) {
    }

    public void startSyncRequestPermissionsMethod(Object target) {
        startSyncRequestPermissionsMethod((AppWebViewActivity) target);
    }

    public void startSyncRequestPermissionsMethod(final AppWebViewActivity target) {
        Permissions4M.requestPermission(target, "null", 0);
    }
}
