// Stand-in for com.joker.api.PermissionRequester, a second Permissions4M entry point for support
// Fragments (not served), under Permissions4M's method names; it drives the same requests as
// com.joker.api.Permissions4M (see com.joker.api.wrapper.Wrapper).
package com.joker.api;

import android.support.v4.app.Fragment;

import com.joker.api.wrapper.Wrapper;

public final class PermissionRequester {
    private final Wrapper request;

    private PermissionRequester(Fragment fragment) {
        this.request = new Wrapper(fragment);
    }

    public static PermissionRequester get(Fragment fragment) {
        return new PermissionRequester(fragment);
    }

    public PermissionRequester requestForce(boolean force) {
        request.requestForce(force);
        return this;
    }

    public PermissionRequester requestOnRationale() {
        request.requestOnRationale();
        return this;
    }

    public PermissionRequester requestPermissions(String[] permissions) {
        request.requestPermissions(permissions);
        return this;
    }

    public PermissionRequester requestCodes(int[] requestCodes) {
        request.requestCodes(requestCodes);
        return this;
    }

    public void request() {
        request.request();
    }

    public static void onRequestPermissionsResult(Fragment fragment, int requestCode, int[] grantResults) {
        Wrapper.onRequestPermissionsResult(fragment, requestCode, grantResults);
    }

    public static void requestPermission(Fragment fragment, String permission, int requestCode) {
        Permissions4M.requestPermission(fragment, permission, requestCode);
    }
}
