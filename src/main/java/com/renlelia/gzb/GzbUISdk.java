package com.renlelia.gzb;

import android.net.Uri;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;

/**
 * Holds the providers that let the host app customise the UI layer: notification icons and title,
 * name-avatar colors and ring tones.
 * <p>
 * GzbNotificationService, GzbAvatarUtils and GzbAlertUtil each read their provider once in a
 * static initializer, so the providers must be set (see {@link GzbApplication}) before any of those
 * classes is loaded. A provider set later is not seen by them.
 */
public final class GzbUISdk {

    private static volatile GzbUISdk sInstance;

    private GzbNotifyProvider mNotifyProvider;
    private GzbAvatarProvider mAvatarProvider;
    private GzbRingProvider mRingProvider;

    private GzbUISdk() {
    }

    public static GzbUISdk getInstance() {
        if (sInstance == null) {
            synchronized (GzbUISdk.class) {
                if (sInstance == null) {
                    sInstance = new GzbUISdk();
                }
            }
        }
        return sInstance;
    }

    /**
     * May be null; callers then use their built-in icons and the app name.
     */
    public GzbNotifyProvider getNotifyProvider() {
        return mNotifyProvider;
    }

    public GzbUISdk setNotifyProvider(GzbNotifyProvider notifyProvider) {
        mNotifyProvider = notifyProvider;
        return this;
    }

    /**
     * May be null; callers then use their default avatar colors.
     */
    public GzbAvatarProvider getAvatarProvider() {
        return mAvatarProvider;
    }

    public GzbUISdk setAvatarProvider(GzbAvatarProvider avatarProvider) {
        mAvatarProvider = avatarProvider;
        return this;
    }

    /**
     * May be null; callers then use the system default ring tones.
     */
    public GzbRingProvider getRingProvider() {
        return mRingProvider;
    }

    public GzbUISdk setRingProvider(GzbRingProvider ringProvider) {
        mRingProvider = ringProvider;
        return this;
    }

    /**
     * Notification look. A returned id of 0 (or an empty title) means "use the built-in one".
     */
    public interface GzbNotifyProvider {
        @DrawableRes
        int getSmallIcon();

        @DrawableRes
        int getLargeIcon();

        String getContentTitle();
    }

    /**
     * Name-avatar colors. A returned id of 0 means "no override".
     */
    public interface GzbAvatarProvider {
        @ColorRes
        int getBackgroundColorRes();

        /**
         * Background color for the avatar of the given jid.
         */
        @ColorRes
        int getBackgroundColorRes(String jid);

        /**
         * Background color for the avatar of the given app id.
         */
        @ColorRes
        int getBackgroundColorRes(int appId);

        @ColorRes
        int getNameTextColorRes();
    }

    /**
     * Ring tones. File names are paths inside the app's assets; an empty name means the system
     * default ringtone.
     */
    public interface GzbRingProvider {
        String getMsgRingFileName();

        String getPhoneRingFileName();

        /**
         * Sound played for a new message.
         */
        Uri getMsgRingUri();
    }
}
