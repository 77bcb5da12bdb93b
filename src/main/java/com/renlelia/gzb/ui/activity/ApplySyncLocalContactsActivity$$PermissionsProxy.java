/*
 * Routes permission results for ApplySyncLocalContactsActivity by request code. Code 1, the
 * activity's READ_CONTACTS_CODE, is forwarded to audioGranted, audioDenied or
 * audioCustomRationale. Any other code is ignored.
 */
package com.renlelia.gzb.ui.activity;

import android.content.Intent;

import com.joker.api.Permissions4M;
import com.joker.api.PermissionsProxy;

public class ApplySyncLocalContactsActivity$$PermissionsProxy implements PermissionsProxy<ApplySyncLocalContactsActivity> {

	@Override
	public void granted(ApplySyncLocalContactsActivity target, int requestCode){
        // Only code 1 is handled, so changing READ_CONTACTS_CODE in the activity without changing
        // these cases leaves its results unrouted.
        switch(requestCode){
            case 1:
                target.audioGranted();
                break;
            default:
                break;
        }
	}
	
	@Override
	public void rationale(ApplySyncLocalContactsActivity target, int requestCode){

	}
	
	@Override
	public void denied(ApplySyncLocalContactsActivity target, int requestCode){
        switch(requestCode){
            case 1:
                target.audioDenied();
                break;
            default:
                break;
        }
	}
	
	@Override
	public boolean customRationale(ApplySyncLocalContactsActivity target, int requestCode){
        // Returning true reports that the activity handled the rationale itself by re-requesting.
        // False for any other code means nothing was done here.
        switch(requestCode){
            case 1:
                target.audioCustomRationale();
                return true;
            default:
                return false;
        }
	}
	
	@Override
	public void intent(ApplySyncLocalContactsActivity target, int requestCode, Intent intent){

	}
	
	public void startSyncRequestPermissionsMethod(Object target){
		startSyncRequestPermissionsMethod((ApplySyncLocalContactsActivity) target);
	}
	
	public void startSyncRequestPermissionsMethod(ApplySyncLocalContactsActivity target){
		Permissions4M.requestPermission(target, "null", 0);
	}
}
