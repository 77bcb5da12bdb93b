/*
 * Routes Permissions4M permission results for SystemSettingActivity back into that activity by
 * request code. Code 45 reaches the contacts callbacks and 55 the call-log callbacks, which are
 * the activity's READ_CONTACTS_CODE and READ_CALL_LOG_CODE values. Any other code falls into the
 * empty default branch. rationale, customRationale and intent have no cases, so customRationale
 * always returns false.
 */
package com.renlelia.gzb.ui.activity;

import android.content.Intent;

import com.joker.api.Permissions4M;
import com.joker.api.PermissionsProxy;

@SuppressWarnings("all")
public class SystemSettingActivity$$PermissionsProxy implements PermissionsProxy<SystemSettingActivity> {

    /**
     * Untyped entry point: it casts the target and calls the typed overload below, so a target of
     * another type throws ClassCastException.
     */
    public void startSyncRequestPermissionsMethod(Object target) {
        startSyncRequestPermissionsMethod((SystemSettingActivity) target);
    }

    @Override
    public void granted(SystemSettingActivity target, int requestCode) {
        // Both codes must match the values the activity passes to requestCodes; a mismatched code
        // lands in default and no callback runs.
        switch (requestCode) {
            default:
                break;
            case 45:
                target.permissionReadContactsGranted();
                break;
            case 55:
                target.permissionReadCallLogGranted();
                break;
        }
    }

    @Override
    public void denied(SystemSettingActivity target, int requestCode) {
        switch (requestCode) {
            default:
                break;
            case 45:
                target.permissionReadContactsDenied();
                break;
            case 55:
                target.permissionReadCallLogDenied();
                break;
        }
    }

    @Override
    public void rationale(SystemSettingActivity target, int requestCode) {
        switch (requestCode) {
            default:
                break;
        }
    }

    @Override
    public boolean customRationale(SystemSettingActivity target, int requestCode) {
        switch (requestCode) {
            default:
                break;
        }
        return false;
    }

    @Override
    public void intent(SystemSettingActivity target, int requestCode, Intent intent) {
        switch (requestCode) {
            default:
                break;
        }
    }

    /**
     * Passes Permissions4M.requestPermission the literal string "null" and 0 unchanged.
     */
    public void startSyncRequestPermissionsMethod(SystemSettingActivity target) {
        Permissions4M.requestPermission(target, "null", 0);
    }
}
