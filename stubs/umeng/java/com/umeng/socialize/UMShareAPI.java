// Stand-in for com.umeng.socialize.UMShareAPI (Umeng share SDK, not served by Maven Central).
// ShareAction never starts a share client here, so there is never an activity result to route.
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

public class UMShareAPI {
    private static UMShareAPI instance;

    private UMShareAPI() {
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    /** Results of share clients; none is started by the stand-in, so nothing is pending. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
