// Stand-in for com.joker.api.PermissionRequester, a Permissions4M entry point under names that are
// not Permissions4M's (not served); it drives the same requests as com.joker.api.Permissions4M (see
// com.joker.api.wrapper.Wrapper): setRationale = requestForce, forceRationale = requestOnRationale.
package com.joker.api;

import android.support.v4.app.Fragment;

import com.joker.api.wrapper.Wrapper;

public final class PermissionRequester {
    private final Wrapper request;

    private PermissionRequester(Fragment fragment) {
        this.request = new Wrapper(fragment);
    }

    public static PermissionRequester with(Fragment fragment) {
        return new PermissionRequester(fragment);
    }

    public PermissionRequester setRationale(boolean force) {
        request.requestForce(force);
        return this;
    }

    public PermissionRequester forceRationale() {
        request.requestOnRationale();
        return this;
    }

    public PermissionRequester permissions(String[] permissions) {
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

    public static void syncRequest(Fragment fragment, String permission, int requestCode) {
        Permissions4M.requestPermission(fragment, permission, requestCode);
    }
}
