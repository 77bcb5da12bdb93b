/*
 * Sets the badge count through a content provider call instead of a broadcast. Only the count goes
 * into the bundle; the launcher component argument is not used.
 */
package badge.impl;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import badge.api.BadgeCounter;

import java.util.Collections;
import java.util.List;

public class ZuiBadgeCounter implements BadgeCounter {
    private final Uri badgeUri = Uri.parse("content://com.android.badge/badge");

    /**
     * ContentResolver.call first appeared in API level 11. The annotation declares this, but the
     * method does not check the running version.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void setBadgeCount(Context context, ComponentName launcherName, int badgeCount) {
        Bundle bundle = new Bundle();
        bundle.putInt("app_badge_count", badgeCount);
        context.getContentResolver().call(this.badgeUri, "setAppBadgeCount", null, bundle);
    }

    @Override
    public List<String> getPackageNames() {
        // Returns an immutable list holding one package name.
        return Collections.singletonList("com.zui.launcher");
    }
}
