/*
 * Sets a launcher badge by broadcasting a counter-changed intent that carries the app's package
 * name, class name and count. It first checks that some receiver can resolve the intent.
 */
package badge.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import badge.api.BadgeCounter;
import badge.api.BadgeException;
import badge.api.util.IntentResolver;

import java.util.Arrays;
import java.util.List;

public class IntentBadgeCounter implements BadgeCounter {
    @Override
    public void setBadgeCount(Context context, ComponentName launcherName, int badgeCount) throws BadgeException {
        final Intent intent = new Intent("com.anddoes.launcher.COUNTER_CHANGED")
                .putExtra("package", launcherName.getPackageName())
                .putExtra("count", badgeCount)
                .putExtra("class", launcherName.getClassName());

        // Fails with BadgeException instead of sending a broadcast that no receiver would take.
        // The message includes the intent's string form.
        if (!IntentResolver.canResolve(context, intent)) {
            throw new BadgeException("unable to resolve intent: " + intent.toString());
        }
        context.sendBroadcast(intent);
    }

    @Override
    public List<String> getPackageNames() {
        // Returns a fixed-size list holding one package name.
        return Arrays.asList("com.anddoes.launcher");
    }
}
