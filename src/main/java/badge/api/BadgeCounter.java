/*
 * Contract for setting a launcher's app-icon badge count, with each implementation also reporting
 * the launcher package names it handles.
 */
package badge.api;

import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public interface BadgeCounter {
    void setBadgeCount(Context context, ComponentName launcherName, int badgeCount) throws BadgeException;
    List<String> getPackageNames();
}
