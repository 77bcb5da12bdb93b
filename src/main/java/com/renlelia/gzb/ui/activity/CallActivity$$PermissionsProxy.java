/*
 * Routes permission results for CallActivity by request code. Code 11, the activity's AUDIO_CODE,
 * is forwarded to audioGranted, audioDenied or audioCustomRationale. Other codes are ignored.
 */
package com.renlelia.gzb.ui.activity;

import android.content.Intent;

import com.joker.api.Permissions4M;
import com.joker.api.PermissionsProxy;

public class CallActivity$$PermissionsProxy implements PermissionsProxy<CallActivity> {

	@Override
	public void granted(CallActivity target, int requestCode){
        switch(requestCode){
            case 11:
                target.audioGranted();
                break;
            default:
                break;
        }
	}
	
	@Override
	public void rationale(CallActivity target, int requestCode){

	}
	
	@Override
	public void denied(CallActivity target, int requestCode){
        switch(requestCode){
            case 11:
                target.audioDenied();
                break;
            default:
                break;
        }
	}
	
	@Override
	public boolean customRationale(CallActivity target, int requestCode){
        // True tells the caller the rationale was handled by re-requesting from the activity.
        // False for any other code means nothing was done.
        switch(requestCode){
            case 11:
                target.audioCustomRationale();
                return true;
            default:
                return false;
        }
	}
	
	@Override
	public void intent(CallActivity target, int requestCode, Intent intent){

	}
	
	public void startSyncRequestPermissionsMethod(Object target){
		startSyncRequestPermissionsMethod((CallActivity) target);
	}
	
	public void startSyncRequestPermissionsMethod(CallActivity target){
		Permissions4M.requestPermission(target, "null", 0);
	}
}
