// Stand-in for com.joker.api.a_2, the app's obfuscated copy of Permissions4M's entry class (not
// served; see com.joker.api.c.h for how a request runs). Names kept as the sources use them:
// a(host) = get(host), a(host, code, results) = onRequestPermissionsResult,
// a(host, permission, code) = requestPermission (the generated proxies' synchronous request).
package com.joker.api;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.joker.api.c.h;

public final class a_2 {

    private a_2() {
    }

    public static h a(Activity activity) {
        return new h(activity);
    }

    public static h a(Fragment fragment) {
        return new h(fragment);
    }

    public static void a(Activity activity, int requestCode, int[] grantResults) {
        h.onRequestPermissionsResult(activity, requestCode, grantResults);
    }

    public static void a(Fragment fragment, int requestCode, int[] grantResults) {
        h.onRequestPermissionsResult(fragment, requestCode, grantResults);
    }

    /** Asks for one permission; the generated proxies pass "null" when there is nothing to ask. */
    public static void a(Activity activity, String permission, int requestCode) {
        if (isPermissionName(permission)) {
            new h(activity).a(new String[]{permission}).a(new int[]{requestCode}).n();
        }
    }

    public static void a(Fragment fragment, String permission, int requestCode) {
        if (isPermissionName(permission)) {
            new h(fragment).a(new String[]{permission}).a(new int[]{requestCode}).n();
        }
    }

    static boolean isPermissionName(String permission) {
        return permission != null && !permission.isEmpty() && !"null".equals(permission);
    }
}
