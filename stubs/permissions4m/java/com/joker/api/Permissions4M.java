// Stand-in for com.joker.api.Permissions4M (Permissions4M, not served) under its real name: the
// same requests as com.joker.api.a_2 (see com.joker.api.c.h).
package com.joker.api;

import android.app.Activity;

import com.joker.api.c.h;

public final class Permissions4M {

    private Permissions4M() {
    }

    public static h get(Activity activity) {
        return new h(activity);
    }
}
