package com.renlelia.gzb.syncadapter;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import com.renlelia.gzb.push.PushService;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.utils.log.Logger;

/**
 * Runs when the system syncs the app's account: while the user is logged in it starts the push
 * service again (starting a running service just delivers one more start).
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

    private static final String TAG = "SyncAdapter";

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        Context context = getContext();
        if (SharePreHelper.getLogoutFlagFromPreference(context)) {
            Logger.d(TAG, "App is logout, do not wake PushService");
            return;
        }
        try {
            Intent intent = new Intent(context, PushService.class);
            intent.setAction(PushService.PUSH_SERVICE_ACTION);
            context.startService(intent);
        } catch (RuntimeException e) {
            Logger.e(TAG, "can not start push service: " + e);
        }
    }
}
