/*
 * Passes permission-library callbacks on to the fragment. When either contact request code is
 * denied, denied shows the fragment's settings dialog. customRationale hands those codes to the
 * fragment's rationale and reports them as handled.
 */
package com.renlelia.gzb.ui.fragment;

import android.content.Intent;

import com.joker.api.PermissionRequester;
import com.joker.api.wrapper.Wrapper;

public class GzbMultiContactTreeLayoutFragment$$PermissionsProxy implements Wrapper.PermissionCallback<GzbMultiContactTreeLayoutFragment> {
	public void startSyncRequestPermissionsMethod(Object object) {
		startSyncRequestPermissionsMethod((GzbMultiContactTreeLayoutFragment) object);
	}

	@Override
	public void granted(GzbMultiContactTreeLayoutFragment instance, int code) {
	}

	@Override
	public void denied(GzbMultiContactTreeLayoutFragment instance, int code) {
		// 4098 and 4099 equal the fragment's 0x1002 write and 0x1003 read contact codes; any other
		// code is ignored here.
		switch (code) {
			case 4098:instance.denied(4098);break;
			case 4099:instance.denied(4099);break;
		}
	}

	@Override
	public void rationale(GzbMultiContactTreeLayoutFragment instance, int code) {
	}

	@Override
	public boolean customRationale(GzbMultiContactTreeLayoutFragment instance, int code) {
		boolean result = true;
		switch (code) {
			case 4098:instance.rationale(4098);break;
			case 4099:instance.rationale(4099);break;
			// Any other code returns false, so only the two contact codes count as handled.
			default: result = false;
		}
		return result;
	}

	@Override
	public void intent(GzbMultiContactTreeLayoutFragment instance, int code, Intent intent) {
	}

	public void startSyncRequestPermissionsMethod(GzbMultiContactTreeLayoutFragment instance) {
		PermissionRequester.requestPermission(instance, "null", 0);
	}
}
