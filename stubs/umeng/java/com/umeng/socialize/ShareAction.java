// Stand-in for com.umeng.socialize.ShareAction (Umeng share SDK, not served by Maven Central).
// No third-party share client can be had here, so share() hands the content to the system's share
// intent (a chooser started for a result); UMShareAPI.onActivityResult reports that result to the
// listener: RESULT_OK as done, anything else as cancelled, no activity to share with as an error.
package com.umeng.socialize;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import java.io.IOException;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {
    /** Request code of the share chooser; UMShareAPI routes its result. */
    static final int REQUEST_SHARE = 0x5EA1;

    private final Activity activity;
    private SHARE_MEDIA platform;
    private UMWeb web;
    private UMImage image;
    private UMShareListener callback;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        this.image = image;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    public void share() {
        if (callback != null) {
            callback.onStart(platform);
        }
        try {
            Intent send = new Intent(Intent.ACTION_SEND);
            if (web != null) {
                web.putInto(send);
            } else if (image != null) {
                image.putInto(send);
            }
            UMShareAPI.get(activity).pending(platform, callback);
            activity.startActivityForResult(Intent.createChooser(send, String.valueOf(platform)), REQUEST_SHARE);
        } catch (ActivityNotFoundException | IllegalArgumentException | IOException e) {
            // no app to share with, or an image the app's file provider can't hand on
            UMShareAPI.get(activity).pending(null, null);
            if (callback != null) {
                callback.onError(platform, e);
            }
        }
    }
}
