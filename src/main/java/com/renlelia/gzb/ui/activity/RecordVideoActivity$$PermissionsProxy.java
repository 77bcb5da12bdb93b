/*
 * Routes Permissions4M callbacks for RecordVideoActivity by request code. Code 7, the activity's
 * camera request code, goes to cameraGranted, cameraDenied or cameraCustomRationale, and any other
 * code is ignored. The Object overload casts its argument and delegates to the typed overload.
 */
package com.renlelia.gzb.ui.activity;

import android.content.Intent;

import com.joker.api.Permissions4M;
import com.joker.api.PermissionsProxy;

/**
 * 权限组件加入的代码
 */

public class RecordVideoActivity$$PermissionsProxy implements PermissionsProxy<RecordVideoActivity> {

    public void startSyncRequestPermissionsMethod(Object source){
        startSyncRequestPermissionsMethod((RecordVideoActivity)source);
    }

    @Override
    public void granted(RecordVideoActivity source, int requestCode){
        // Code 7 must stay equal to CAMERA_CODE in RecordVideoActivity. If either changes alone,
        // camera results fall into default and no callback runs.
        switch(requestCode ){
            case 7:
                source.cameraGranted();
                break;
            default:
        }
    }

    @Override
    public void denied(RecordVideoActivity source, int requestCode){
        switch(requestCode ){
            case 7:
                source.cameraDenied();
                break;
            default:
        }
    }

    @Override
    public void rationale(RecordVideoActivity source, int requestCode){
    }

    @Override
    public boolean customRationale( RecordVideoActivity source, int requestCode){
        // Only code 7 returns true, after the activity has issued its own rationale request; every
        // other code returns false.
        switch(requestCode ){
            case 7:
                source.cameraCustomRationale();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void intent(RecordVideoActivity source, int requestCode, Intent intent) {
    }

    public void startSyncRequestPermissionsMethod(RecordVideoActivity source) {
        Permissions4M.requestPermission(source, "null", 0);
    }
}
