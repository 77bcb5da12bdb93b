/*
 * Routes Permissions4M callbacks for GzbMultiplePhoneFragment back into the fragment. Only request
 * codes 4098 and 4099 are acted on; these equal the fragment's 0x1002 and 0x1003 contacts codes.
 * Denials go to the fragment's denied method and custom rationales go to its rationale method,
 * while granted, rationale and intent do nothing.
 */
package com.renlelia.gzb.ui.fragment;

import android.content.Intent;

import com.joker.api.Permissions4M;
import com.joker.api.PermissionsProxy;

public class GzbMultiplePhoneFragment$$PermissionsProxy implements PermissionsProxy<GzbMultiplePhoneFragment> {

    /**
     * The untyped overload casts and then delegates, so a non-fragment argument throws
     * ClassCastException.
     */
    public void startSyncRequestPermissionsMethod(Object o) {
        startSyncRequestPermissionsMethod((GzbMultiplePhoneFragment) o);
    }

    @Override
    public void granted(GzbMultiplePhoneFragment request, int requestCode) {

    }

    @Override
    public void denied(GzbMultiplePhoneFragment request, int requestCode) {
        switch (requestCode) {
            case 4098:
                request.denied(4098);
                break;

            case 4099:
                request.denied(4099);
                break;

        }
    }

    @Override
    public void rationale(GzbMultiplePhoneFragment request, int requestCode) {

    }

    @Override
    public boolean customRationale(GzbMultiplePhoneFragment request, int requestCode) {
        switch (requestCode) {
            case 4098:
            case 4099:
                request.rationale(requestCode);
                return true;
        }
        return false;
    }

    @Override
    public void intent(GzbMultiplePhoneFragment request, int requestCode, Intent intent) {

    }

    public void startSyncRequestPermissionsMethod(GzbMultiplePhoneFragment o) {
        Permissions4M.requestPermission(o, "null", 0);
    }
}
