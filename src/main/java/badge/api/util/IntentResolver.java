package badge.api.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Checks whether a badge broadcast would reach anyone.
 */
public class IntentResolver {

    private IntentResolver() {
    }

    /**
     * @return true when at least one broadcast receiver is registered for the intent
     */
    public static boolean canResolve(Context context, Intent intent) {
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        return receivers != null && !receivers.isEmpty();
    }
}
