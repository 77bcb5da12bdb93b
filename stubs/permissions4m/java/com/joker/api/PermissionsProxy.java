// Stand-in for com.joker.api.PermissionsProxy (Permissions4M, not served; the app's obfuscated copy
// has it as com.joker.api.c.c.a_2), implemented by the generated *$$PermissionsProxy classes that
// route results to their host by request code.
package com.joker.api;

import android.content.Intent;

public interface PermissionsProxy<T> {
    void granted(T target, int requestCode);

    void denied(T target, int requestCode);

    void rationale(T target, int requestCode);

    /** @return true when the host shows its own explanation (and asks again itself) */
    boolean customRationale(T target, int requestCode);

    /** Offers the host an Intent to the settings page after a permanent denial. */
    void intent(T target, int requestCode, Intent intent);

    void startSyncRequestPermissionsMethod(Object target);
}
