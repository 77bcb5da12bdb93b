package badge.launcher.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import badge.api.BadgeCounter;
import badge.api.BadgeException;
import badge.impl.IntentBadgeCounter;
import badge.impl.ZuiBadgeCounter;
import com.syvitec.sdk.utils.log.Logger;

import java.util.Arrays;
import java.util.List;

/**
 * Shows the unread count on the app icon through the counter that serves the current home
 * launcher. Launchers without a known counter get no badge.
 */
public class BadgeUtils {
    private static final String TAG = "BadgeUtils";

    private static final List<BadgeCounter> COUNTERS = Arrays.<BadgeCounter>asList(
            new IntentBadgeCounter(),
            new ZuiBadgeCounter());

    private BadgeUtils() {
    }

    /**
     * Sets the badge of the app's launcher activity; 0 clears it.
     *
     * @return true when a counter for the current launcher accepted the count
     */
    public static boolean applyCount(Context context, int badgeCount) {
        try {
            applyCountOrThrow(context, badgeCount);
            return true;
        } catch (BadgeException e) {
            Logger.d(TAG, "badge not applied: " + e.getMessage());
            return false;
        }
    }

    public static void applyCountOrThrow(Context context, int badgeCount) throws BadgeException {
        PackageManager pm = context.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
        ComponentName component = launchIntent == null ? null : launchIntent.getComponent();
        if (component == null) {
            throw new BadgeException("no launcher activity for " + context.getPackageName());
        }
        String launcher = currentLauncher(pm);
        if (launcher == null) {
            throw new BadgeException("no home launcher");
        }
        for (BadgeCounter counter : COUNTERS) {
            if (counter.getPackageNames().contains(launcher)) {
                counter.setBadgeCount(context, component, Math.max(0, badgeCount));
                return;
            }
        }
        throw new BadgeException("launcher not supported: " + launcher);
    }

    private static String currentLauncher(PackageManager pm) {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = pm.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        return info == null || info.activityInfo == null ? null : info.activityInfo.packageName;
    }
}
