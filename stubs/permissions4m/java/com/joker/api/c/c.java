// Stand-in for com.joker.api.c.c, the app's obfuscated copy of Permissions4M's proxy holder (not
// served): c.a_2<T> = PermissionsProxy<T>, implemented by the generated *$$PermissionsProxy classes
// that route results to their host by request code. Names kept as the sources use them.
package com.joker.api.c;

import android.content.Intent;

public final class c {

    private c() {
    }

    public interface a_2<T> {
        void granted(T target, int requestCode);

        void denied(T target, int requestCode);

        void rationale(T target, int requestCode);

        /** @return true when the host shows its own explanation (and asks again itself) */
        boolean customRationale(T target, int requestCode);

        /** Offers the host an Intent to the settings page after a permanent denial. */
        void intent(T target, int requestCode, Intent intent);

        void startSyncRequestPermissionsMethod(Object target);
    }
}
