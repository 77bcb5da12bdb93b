/*
 * Routes Permissions4M callbacks to GzbCallLogListFragment by request code. Denials and custom
 * rationales for the contact codes 4098 and 4099 are forwarded to the fragment's denied and
 * rationale methods, and any other code is left unhandled.
 */
package com.renlelia.gzb.ui.fragment;

import android.content.Intent;

import com.joker.api.Permissions4M;
import com.joker.api.PermissionsProxy;

public class GzbCallLogListFragment$$PermissionsProxy implements PermissionsProxy<GzbCallLogListFragment> {
    public void startSyncRequestPermissionsMethod(Object source) {
        startSyncRequestPermissionsMethod((GzbCallLogListFragment) source);
    }

    @Override
    public void granted(GzbCallLogListFragment target, int requestCode) {

    }

    @Override
    public void denied(GzbCallLogListFragment target, int requestCode) {
        switch (requestCode) {
            case 4098:
                target.denied(4098);
                break;
            case 4099:
                target.denied(4099);
                break;
        }
    }

    @Override
    public void rationale(GzbCallLogListFragment target, int requestCode) {

    }

    /**
     * The returned flag reports whether the fragment handled the rationale itself, and only codes
     * 4098 and 4099 yield true.
     */
    @Override
    public boolean customRationale(GzbCallLogListFragment target, int requestCode) {
        boolean handled;
        switch (requestCode) {
            case 4098:
            case 4099:
                target.rationale(requestCode);
                handled = true;
                break;
            default:
                handled = false;
        }
        return handled;
    }

    @Override
    public void intent(GzbCallLogListFragment target, int requestCode, Intent intent) {
    }

    /**
     * Receives the untyped source through the Object overload above, which casts it to the
     * fragment.
     */
    public void startSyncRequestPermissionsMethod(GzbCallLogListFragment source) {
        Permissions4M.requestPermission(source, "null", 0);
    }
}
