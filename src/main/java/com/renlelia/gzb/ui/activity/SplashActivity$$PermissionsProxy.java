/*
 * Routes Permissions4M callbacks for SplashActivity to the activity's own methods. Only request
 * code 4097 is handled, which equals SplashActivity's storage request code 0x1001. For that code,
 * granted, denied and the custom rationale are forwarded to the activity's public methods. The
 * intent and plain rationale callbacks, and any other request code, do nothing.
 */
package com.renlelia.gzb.ui.activity;

import android.content.Intent;

import com.joker.api.Permissions4M;
import com.joker.api.PermissionsProxy;

public class SplashActivity$$PermissionsProxy implements PermissionsProxy<SplashActivity> {


    public void startSyncRequestPermissionsMethod(Object obj) {
        SplashActivity source = (SplashActivity) obj;
        startSyncRequestPermissionsMethod(source);
    }

    @Override
    public void intent(SplashActivity source, int requestCode, Intent intent) {
        switch (requestCode) {
            default:
                return;
        }
    }

    @Override
    public void granted(SplashActivity source, int requestCode) {
        switch (requestCode) {
            // Each case passes the literal 4097, so the activity's check against its own constant
            // must keep matching this value or the callback is silently ignored.
            case 4097:
                source.granted(4097);
                break;
            default:
                return;
        }
    }

    @Override
    public void denied(SplashActivity source, int requestCode) {
        switch (requestCode) {
            case 4097:
                source.denied(4097);
                break;
            default:
                return;
        }
    }

    @Override
    public boolean customRationale(SplashActivity source, int requestCode) {
        boolean ret = false;
        switch (requestCode) {
            case 4097:
                source.rationale(requestCode);
                ret = true;
                break;
            default:
                break;
        }
        return ret;
    }

    @Override
    public void rationale(SplashActivity source, int requestCode) {
        switch (requestCode) {
            default:
                return;
        }
    }

    public void startSyncRequestPermissionsMethod(SplashActivity source) {

        Permissions4M.requestPermission(source,"null", 0);
    }
};
