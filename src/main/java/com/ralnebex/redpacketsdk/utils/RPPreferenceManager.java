package com.ralnebex.redpacketsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnebex.redpacketsdk.RedPacket;

/**
 * Small preference store of the red packet module (its own SharedPreferences file). Holds the
 * token of the red packet service, cleared when the service reports it invalid.
 */
public class RPPreferenceManager {
    private static final String PREF_NAME = "rp_preferences";
    private static final String KEY_RP_TOKEN = "rp_token";

    private static final RPPreferenceManager sInstance = new RPPreferenceManager();

    private RPPreferenceManager() {
    }

    public static RPPreferenceManager getInstance() {
        return sInstance;
    }

    private SharedPreferences prefs() {
        Context context = RedPacket.getInstance().getContext();
        return context == null ? null : context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void setRPToken(String token) {
        SharedPreferences sp = prefs();
        if (sp != null) {
            sp.edit().putString(KEY_RP_TOKEN, token).apply();
        }
    }

    public String getRPToken() {
        SharedPreferences sp = prefs();
        return sp == null ? "" : sp.getString(KEY_RP_TOKEN, "");
    }
}
