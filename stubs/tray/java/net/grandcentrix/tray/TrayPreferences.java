/*
 * Stand-in for net.grandcentrix.tray.TrayPreferences (grandcentrix Tray), which is not served by
 * Maven Central. Tray shares preferences between processes through a ContentProvider; this
 * stand-in keeps each module in a SharedPreferences file, which is enough for one process (as
 * under Robolectric).
 */
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named, versioned preference module. Values are stored as strings, as Tray does, and parsed on
 * read; a missing value or one that does not parse as the asked type gives the default.
 * On the first use of a module onCreate(version) runs; when the stored version is lower than the
 * one given, onUpgrade(old, new) runs. The version is then stored.
 */
public abstract class TrayPreferences {

    private static final String VERSION_KEY = "__tray_module_version__";

    private final SharedPreferences mPrefs;

    public TrayPreferences(Context context, String module, int version) {
        mPrefs = context.getApplicationContext().getSharedPreferences("tray_" + module, Context.MODE_PRIVATE);
        changeVersion(version);
    }

    private synchronized void changeVersion(int newVersion) {
        if (newVersion < 1) {
            throw new IllegalArgumentException("Version must be >= 1, was " + newVersion);
        }
        int oldVersion = mPrefs.getInt(VERSION_KEY, 0);
        if (oldVersion == newVersion) {
            return;
        }
        if (oldVersion == 0) {
            onCreate(newVersion);
        } else if (oldVersion < newVersion) {
            onUpgrade(oldVersion, newVersion);
        } else {
            onDowngrade(oldVersion, newVersion);
        }
        mPrefs.edit().putInt(VERSION_KEY, newVersion).commit();
    }

    /** Called when the module is used for the first time. */
    protected abstract void onCreate(int initialVersion);

    /** Called when the stored version is lower than the requested one. */
    protected abstract void onUpgrade(int oldVersion, int newVersion);

    /** Called when the stored version is higher than the requested one; refused by default. */
    protected void onDowngrade(int oldVersion, int newVersion) {
        throw new IllegalStateException("Can't downgrade " + getClass().getName() + " from version "
                + oldVersion + " to " + newVersion);
    }

    public boolean put(String key, String value) {
        return mPrefs.edit().putString(key, value).commit();
    }

    public boolean put(String key, int value) {
        return put(key, String.valueOf(value));
    }

    public boolean put(String key, boolean value) {
        return put(key, String.valueOf(value));
    }

    public boolean remove(String key) {
        return mPrefs.edit().remove(key).commit();
    }

    public String getString(String key, String defaultValue) {
        return mPrefs.getString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        String value = mPrefs.getString(key, null);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = mPrefs.getString(key, null);
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        return defaultValue;
    }
}
