package com.renlelia.gzb.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.syvitec.sdk.dba.organization.VcardsTable;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.MultiProcessSharePrefs;
import com.syvitec.sdk.thread.ReduceFrequencyWorkHandler;
import com.syvitec.sdk.utils.GzbIdUtils;
import com.syvitec.sdk.utils.log.Logger;
import com.renlelia.gzb.loader.ForceLoadContentObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks vCard changes and republishes the current user's avatar URL and name when they change.
 */
public class VcardPresenter extends BasePresenter implements ForceLoadContentObserver.IObserver {
    private final static String TAG = VcardPresenter.class.getSimpleName();
    private ForceLoadContentObserver observer;
    private String userJid;
    private UriMatcher uriMatcher;

    @Override
    public void attachView(@Nullable Object view) {
        onActivityAttached((Activity) view);
    }

    @Override
    public void detachView(@Nullable Object view) {
        onActivityDetached((Activity) view);
    }

    public VcardPresenter(Context context, String userJid) {
        super(context, TAG);
        this.userJid = userJid;

        List<Uri> uris = new ArrayList<Uri>(7);
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Code 1 matches the vCards table path and code 2 its "/avatar" subpath; the leading slash
        // is stripped because UriMatcher takes the path without it.
        uriMatcher.addURI(VcardsTable.CONTENT_URI.getEncodedAuthority(), VcardsTable.CONTENT_URI.getEncodedPath().substring(1), 1);
        uriMatcher.addURI(VcardsTable.CONTENT_URI.getEncodedAuthority(), VcardsTable.CONTENT_URI.getEncodedPath().substring(1) + "/avatar", 2);
        uris.add(VcardsTable.CONTENT_URI);
        observer = new ForceLoadContentObserver(context, this, uris);
    }

    public void onActivityAttached(@Nullable Activity activity) {
        super.attachView(activity);
        if (observer != null) {
            observer.registerObserver();
        }
        // init current login user's vcard
        runOnWorkerThread(new Runnable() {

            @Override
            public void run() {
                GzbIMClient.getInstance().contactModule().subscribeVCard(GzbIMClient.getInstance().getCurrentUserJid());
                new MultiProcessSharePrefs(getContext(), "GeneralConfig").saveCurrentUserName(GzbIMClient.getInstance().contactModule().getUserName(userJid));
            }
        });

    }

    public void onActivityDetached(@Nullable Activity activity) {
        super.detachView(activity);
        if (observer != null) {
            observer.unregisterObserver();
        }
        // Unsubscribes the vCard subscribed on attach, so attach and detach calls must stay
        // paired.
        GzbIMClient.getInstance().contactModule().unSubscribeVCard(GzbIMClient.getInstance().getCurrentUserJid());

    }

    @Override
    public void onChange(boolean selfChange, final Uri uri) {
        runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                switch (uriMatcher.match(uri)) {
                    case 1:
                    case 2:
                        Logger.d(TAG, "VcardPresenter # onChange : " + uri);
                        boolean isBatch = uri.getBooleanQueryParameter("batch", false);
                        String userId = uri.getQueryParameter("jid");
                        String avatarPath = uri.getQueryParameter("avatar");
                        final AvatarUpdateEvent event = new AvatarUpdateEvent();
                        final MultiProcessSharePrefs sharePrefs = new MultiProcessSharePrefs(getContext(), "GeneralConfig");
                        // Batch notifications carry no single jid, so updates are throttled to a
                        // 5000 ms window instead of firing for every changed row.
                        if (isBatch) {
                            ReduceFrequencyWorkHandler.getInstance().avoidRunHighFrequency(new Runnable() {
                                @Override
                                public void run() {
                                    event.avatarUrl = GzbIMClient.getInstance().contactModule().getUserAvatarUrl(userJid);
                                    sharePrefs.saveCurrentUserName(GzbIMClient.getInstance().contactModule().getUserName(userJid));
                                    getAttachedEventBus().post(event);
                                }
                            }, "VcardAvatarUpdatedEvent on vcard changed", 5000L);

                        } else if (!TextUtils.isEmpty(userId)) {
              /*
               * Only keep the avatar up to date for the current logging in user
               */
                            String curUserId = GzbIdUtils.generateUserId(userId);
                            String thisUserId = GzbIdUtils.generateUserId(userJid);
                            // Only changes to the presenter's own user are published; user ids are
                            // normalised first so differing jid forms still compare equal.
                            if (curUserId.equals(thisUserId)) {
                                // With no avatar in the URI, the stored avatar URL is looked up
                                // instead.
                                if (TextUtils.isEmpty(avatarPath)) {
                                    avatarPath = GzbIMClient.getInstance().contactModule().getUserAvatarUrl(userJid);
                                }
                                sharePrefs.saveCurrentUserName(GzbIMClient.getInstance().contactModule().getUserName(userJid));
                                event.avatarUrl = avatarPath;
                                getAttachedEventBus().post(event);
                            }
                        }
                        break;
                }
            }
        });

    }

    public class AvatarUpdateEvent {

        String avatarUrl = "";

        public String getAvatarUrl() {
            return avatarUrl;
        }
    }
}
