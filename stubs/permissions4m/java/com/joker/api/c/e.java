// Stand-in for com.joker.api.c.e, the app's obfuscated copy of Permissions4M's ListenerWrapper (not
// served): e.c = PermissionRequestListener, e.a_2 = PermissionCustomRationaleListener. A request
// with these listeners reports to them instead of the host's generated proxy.
package com.joker.api.c;

public final class e {

    private e() {
    }

    public interface c {
        void permissionGranted(int requestCode);

        void permissionDenied(int requestCode);

        void permissionRationale(int requestCode);
    }

    public interface a_2 {
        void permissionCustomRationale(int requestCode);
    }
}
