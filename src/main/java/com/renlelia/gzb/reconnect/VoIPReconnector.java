/*
 * Re-registers the VoIP account from registration details saved in shared preferences, and
 * forwards keep-alive requests to the VoIP client. init stores the context used to read those
 * saved values, and getInstance returns null until init has run. start and stop only log.
 */
package com.renlelia.gzb.reconnect;

import android.content.Context;

import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.voip.GzbVoIPClient;

public class VoIPReconnector {
    private static final String TAG = VoIPReconnector.class.getSimpleName();
    private static VoIPReconnector instance;

    private Context context;

    /**
     * Only the first call creates the singleton; a context passed on any later call is ignored.
     */
    public static void init(Context context) {
        if (instance == null) {
            synchronized (VoIPReconnector.class) {
                if (instance == null) {
                    instance = new VoIPReconnector(context);
                }
            }
        }
    }

    private VoIPReconnector(Context context) {
        this.context = context;
    }

    public static VoIPReconnector getInstance() {
        if (instance == null) {
            Logger.e(TAG, "VoIPReconnector not init");
        }
        return instance;
    }

    public void start() {
        Logger.d(TAG, "VoIPReconnector Start");
    }

    public void stop() {
        Logger.d(TAG, "VoIPReconnector Stop");
    }

    /**
     * Returns early unless the VoIP client exists and is initialised. It reads the five saved
     * values on every call, so it always uses whatever was last stored, and passes them in the
     * order SBC server, SIP server, account, auth account, password.
     */
    public void reconnect() {
        if (GzbVoIPClient.getInstance() == null || !GzbVoIPClient.getInstance().isInited()) {
            return;
        }

        Logger.d(TAG, "RECONNECT: to register VoIP");
        String snapshotSbc = SharePreHelper.getSipRegSnapshotSbcServer(context);
        String snapshotSip = SharePreHelper.getSipRegSnapshotSipServer(context);

        String snapshotAccount = SharePreHelper.getSipRegSnapshotAccount(context);
        String snapshotAuth = SharePreHelper.getSipRegSnapshotAuthAccount(context);
        String snapshotPwd = SharePreHelper.getSipRegSnapshotPasswd(context);

        GzbVoIPClient.getInstance().reconnect(snapshotSbc, snapshotSip, snapshotAccount, snapshotAuth, snapshotPwd);
    }


    /**
     * Stricter than reconnect(): it also requires the account to have been added, so no keep-alive
     * is sent before registration has set one up.
     */
    public void keepAlive() {
        if (GzbVoIPClient.getInstance() == null || !GzbVoIPClient.getInstance().isInited() || !GzbVoIPClient.getInstance().isAccAdded()) {
            return;
        }

        Logger.d(TAG, "keepAlive");
        GzbVoIPClient.getInstance().keepAlive();
    }
}
