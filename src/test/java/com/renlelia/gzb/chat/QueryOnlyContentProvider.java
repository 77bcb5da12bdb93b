package com.renlelia.gzb.chat;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;

/**
 * A stand-in content provider that only answers queries (e.g. the phone's contacts):
 * subclasses give {@link #query}; writes change nothing and there is no type.
 */
public abstract class QueryOnlyContentProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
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
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
