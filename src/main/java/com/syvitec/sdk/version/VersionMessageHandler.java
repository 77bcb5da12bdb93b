/*
 * Handles a pushed version notice. When the notice targets Android and its version calls for an
 * upgrade, the new version is recorded in preferences and a ClientUpdateEvent is posted on the
 * default EventBus; otherwise the new-version flag is cleared. Unlike checkVersion, this does not
 * update the cached version JSON, so getVersion keeps returning the last pulled reply.
 */
package com.syvitec.sdk.version;

import android.content.Context;
import android.support.annotation.NonNull;

import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.smack.ext.version.packet.VersionEvent;
import com.syvitec.sdk.utils.VersionUtils;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.packet.Message;

public class VersionMessageHandler {
    private Context mContext;

    public VersionMessageHandler(Context context) {
        this.mContext = context;
    }

    public void onReceiveMessage(Message msg) {
        VersionEvent event = (VersionEvent) msg.getExtension("jeEvent", "http://ejiahe.com/eim/version");
        String object = event.getUpdateObject();
        // Notices for any other update object are ignored entirely and leave the stored flags
        // untouched.
        if ("android".equals(object)) {
            final Version version = new Version(event.getVersion(), event.getDownloadUrl(), event.getUpdateType(), event.getUpdateItems());
            if (VersionUtils.needUpgrade(mContext, version.getVersionStr())) {
                SharePreHelper.setHasNewVersion(mContext, true);
                SharePreHelper.setNewVersion(mContext, version.getVersionStr());
                ClientUpdateEvent ue = new ClientUpdateEvent();
                ue.version = version;
                ue.type = version.getUpdateType();
                triggerEvent(ue);
            } else {
                SharePreHelper.setHasNewVersion(mContext, false);
                SharePreHelper.setDelayedVersion(mContext, "");
            }
        }
    }

    void triggerEvent(Object event) {
        // Subscribers to ClientUpdateEvent receive the version and its update type; the event is
        // built only in the upgrade branch.
        EventBus.getDefault().post(event);
    }

    /**
     * Its type field copies version.getUpdateType(), which Version's constructor has already made
     * non-empty.
     */
    public static class ClientUpdateEvent {
        @NonNull
        public Version version;
        @NonNull
        public String type;
    }
}
