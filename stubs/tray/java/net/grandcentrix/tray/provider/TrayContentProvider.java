/*
 * Stand-in for net.grandcentrix.tray.provider.TrayContentProvider (grandcentrix Tray), which is
 * not served by Maven Central. The stand-in TrayPreferences keeps its values in SharedPreferences
 * and never goes through this provider, so the provider only has to exist (it is declared in the
 * manifest through the app's subclass) and answers every request as empty.
 */
package net.grandcentrix.tray.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Concrete provider with no data: queries return null, writes change nothing.
 */
public class TrayContentProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
