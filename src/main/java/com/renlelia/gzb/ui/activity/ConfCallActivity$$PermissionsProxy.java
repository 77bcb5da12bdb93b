/*
 * Routes Permissions4M results back to ConfCallActivity. Each callback switches on the request
 * code and acts only for code 11, which ConfCallActivity uses for its microphone request. For that
 * code it calls audioGranted, audioDenied or audioCustomRationale on the activity; any other code
 * is ignored.
 */
package com.renlelia.gzb.ui.activity;

import android.content.Intent;

import com.joker.api.Permissions4M;
import com.joker.api.PermissionsProxy;

public                class ConfCallActivity$$PermissionsProxy implements PermissionsProxy<ConfCallActivity> {


    /**
     * Casts the untyped target and forwards it to the typed overload, so a target that is not a
     * ConfCallActivity throws ClassCastException.
     */
    public void startSyncRequestPermissionsMethod(Object target) {
        startSyncRequestPermissionsMethod((ConfCallActivity)target);
    }




    //权限申请成功返回
    @Override
    public void granted(ConfCallActivity target, int requestCode) {
        switch (requestCode) {
            case 11:
                target.audioGranted();
                break;
            default:
                break;
        }
    }




    //权限申请失败返回
    @Override
    public void denied(ConfCallActivity target, int requestCode) {
        switch (requestCode) {
            case 11:
                target.audioDenied();
                break;
            default:
                break;
        }
    }



    @Override
    public void intent(ConfCallActivity target, int requestCode, Intent intent) {
    }


    //权限申请拦截
    @Override
    public void rationale(ConfCallActivity target, int requestCode) {
    }


    //自定义权限申请弹窗
    @Override
    public boolean customRationale(ConfCallActivity target, int requestCode) {
        // Stays false for unknown codes and becomes true only after audioCustomRationale has run,
        // so the return value reports whether the activity handled the rationale itself.
        boolean hasPermissionRequestObject =  false;
        switch (requestCode) {
            case 11:
                target.audioCustomRationale();
                hasPermissionRequestObject =  true;
                break;
            default:
                break;
        }
        return hasPermissionRequestObject;
    }



    public void startSyncRequestPermissionsMethod(ConfCallActivity target) {
        // The method name is the literal string "null", passed on to Permissions4M.requestPermission together with 0.
        String methodName= "null";

        Permissions4M.requestPermission(target, methodName, 0);
    }
}
