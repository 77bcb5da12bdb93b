// Stand-in for com.joker.api.Permissions4M (Permissions4M, not served), the library's entry class
// (see com.joker.api.wrapper.Wrapper for how a request runs): get(host) starts a request,
// onRequestPermissionsResult hands the platform's answer back, requestPermission is the generated
// proxies' synchronous request.
package com.joker.api;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.joker.api.wrapper.Wrapper;

public final class Permissions4M {

    private Permissions4M() {
    }

    public static Wrapper get(Activity activity) {
        return new Wrapper(activity);
    }

    public static Wrapper get(Fragment fragment) {
        return new Wrapper(fragment);
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, int[] grantResults) {
        Wrapper.onRequestPermissionsResult(activity, requestCode, grantResults);
    }

    public static void onRequestPermissionsResult(Fragment fragment, int requestCode, int[] grantResults) {
        Wrapper.onRequestPermissionsResult(fragment, requestCode, grantResults);
    }

    /** Asks for one permission; the generated proxies pass "null" when there is nothing to ask. */
    public static void requestPermission(Activity activity, String permission, int requestCode) {
        if (isPermissionName(permission)) {
            new Wrapper(activity).requestPermissions(new String[]{permission}).requestCodes(new int[]{requestCode}).request();
        }
    }

    public static void requestPermission(Fragment fragment, String permission, int requestCode) {
        if (isPermissionName(permission)) {
            new Wrapper(fragment).requestPermissions(new String[]{permission}).requestCodes(new int[]{requestCode}).request();
        }
    }

    static boolean isPermissionName(String permission) {
        return permission != null && !permission.isEmpty() && !"null".equals(permission);
    }
}
